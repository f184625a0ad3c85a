/*
 * Shows every location's description as a sorted list and opens EditLocation in edit mode for the
 * tapped entry. UpdateAdapter reads the descriptions through cLocations from VoiceTour.locations,
 * sorts them and stores them in the static descriptions array and adapter. When the editor returns
 * RESULT_OK, the list is rebuilt so that changed or removed entries show.
 */
package com.example.voicetour;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

public class ListLocations extends ListActivity {
	
	public static ArrayAdapter<String> arrayadapter = null;
	public static String[] descriptions;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateAdapter();
    }
    
    public void UpdateAdapter(){
    	// The array is sized by cLocations.nLocations, so a count of zero gives an empty list.
    	descriptions = new String[cLocations.nLocations];
    	for(int i=0; i<cLocations.nLocations; i++){
    		descriptions[i] = cLocations.getLocationDescription(VoiceTour.locations,i);
    	}
    	// After sorting, a list position no longer matches a location index, so a click passes on
    	// the description text and not the position.
    	Arrays.sort(descriptions);
    	arrayadapter = new ArrayAdapter<String>(this, R.layout.list, R.id.listlabel, descriptions);
        setListAdapter(arrayadapter);
    }
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
      super.onListItemClick(l, v, position, id);
      Object o = this.getListAdapter().getItem(position);
      String keyword=o.toString();
      Intent myIntent= new Intent(v.getContext(),EditLocation.class);
      myIntent.putExtra("LocationDescription", keyword);
      myIntent.putExtra("Mode", "Edit");
      startActivityForResult(myIntent,0);
    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled edit leaves the list as it is.
		if(resultCode==RESULT_OK && requestCode==0) UpdateAdapter();
	}
}
