/*
 * Lists the entries of VoiceTour.playlists except the first one. Tapping an entry opens
 * EditPlaylist with that name. A RESULT_OK reply rebuilds the list from the current array, so
 * renamed or changed playlists show up.
 */
package com.example.voicetour;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ListPlaylists extends ListActivity {
	
	private static ArrayAdapter<String> arrayadapter = null;
	private String[] myplaylists;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateAdapter();
    }
    
    private void UpdateAdapter(){
    	// Entry 0 is skipped, so VoiceTour.playlists must hold at least one entry. For example, an
    	// array of length 4 lists entries 1 to 3.
    	myplaylists = new String[VoiceTour.playlists.length-1];
    	for(int i=0; i<myplaylists.length; i++){
    		myplaylists[i] = VoiceTour.playlists[i+1];
    	}
    	arrayadapter= new ArrayAdapter<String>(this, R.layout.list,R.id. listlabel, myplaylists);
        setListAdapter(arrayadapter);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
      super.onListItemClick(l, v, position, id);
      Object o = this.getListAdapter().getItem(position);
      String keyword=o.toString();
      Intent myIntent= new Intent(v.getContext(),EditPlaylist.class);
      // The name is passed, not the position, and that position is offset by one from the index in
      // VoiceTour.playlists.
      myIntent.putExtra("Playlist", keyword);
      startActivityForResult(myIntent,0);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only a successful edit from request 0 refreshes the list.
    	if(resultCode==RESULT_OK && requestCode==0) UpdateAdapter();
    }
}
