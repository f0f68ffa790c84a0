/*
 * Adapter for the list of saved searches. Each row shows a search name, total, new and removed
 * counts, a progress bar, and an enabled or disabled look. Per-row values live in a list of maps,
 * one map per row, whose keys end with the row index; for example, row 3's new count is under
 * "currentNew3". The charge, enable and disable methods update one row's map and call
 * notifyDataSetChanged, so the ListView redraws the rows through getView. removeRow keeps names,
 * maps and key suffixes aligned when a row is deleted.
 */
package com.cyrizo.carmax;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DisplaySavedSearchListAdapter extends BaseAdapter{

	/**
	 * The caller's list itself is kept here, so updates made through this adapter are visible to
	 * the caller and the other way round. Indices match savedSearchList.
	 */
	List<HashMap<String, Object>> thislist;

	

	private LayoutInflater mInflater;

	protected String[] savedSearchList;

	

	/**
	 * These view fields are overwritten on every getView call, so they only ever refer to the row
	 * drawn last.
	 */
	protected ProgressBar progress;
	TextView title;
	TextView total;
	TextView newcar;
	TextView removedcar;
	TextView total_num;
	TextView new_num;
	TextView removed_num;
	View thisView;
	TextView updatetext;
	HashMap<String, Object> progressData;

	
	/**
	 * Index of the row most recently drawn, not a selection.
	 */
	int position;

	

	
	/**
	 * Before a row is drawn, its map must hold currentTotal, rowDisabled, currentProgress,
	 * currentNew and currentRemoved with that row's index appended. The values are unboxed to int.
	 */
	public DisplaySavedSearchListAdapter(Context context, String[] CarsListInputs, List<HashMap<String, Object>> pBars) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		savedSearchList = CarsListInputs;
		thislist = pBars;
	
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// A new row view is inflated only when the ListView has none to recycle.
			convertView = mInflater.inflate(R.layout.cars_list, parent, false);
		}
		
		thisView = convertView;
		this.position = position;
		title = (TextView)thisView.findViewById(R.id.title);
		total = (TextView) thisView.findViewById(R.id.totalcars);
		newcar = (TextView) thisView.findViewById(R.id.newcars);
		removedcar = (TextView)thisView.findViewById(R.id.removedcars);
		total_num = (TextView)thisView.findViewById(R.id.total_num);
		new_num = (TextView)thisView.findViewById(R.id.new_num);
		removed_num = (TextView)thisView.findViewById(R.id.removed_num);
		progress= (ProgressBar)thisView.findViewById(R.id.progressBar);
		updatetext = (TextView) thisView.findViewById(R.id.updatingtext);
		
		title.setText(savedSearchList[position]);
		progressData = thislist.get(position);
		
		int max = (Integer) progressData.get("currentTotal" + String.valueOf(position));
		
		// Using the total as the maximum makes the bar full when progress equals the car count,
		// e.g. 12 of 12.
		progress.setMax(max);
		
		//disable view if this row is disabled
		if((Integer)progressData.get("rowDisabled" + String.valueOf(position)) == 1) {
			// A rowDisabled value of 1 shows the updating text on a grey background. Any other
			// value hides the text and clears the background, which also resets a recycled row.
			updatetext.setVisibility(View.VISIBLE);
			thisView.setBackgroundColor(Color.LTGRAY);
		}
		else {
			updatetext.setVisibility(View.INVISIBLE);
			thisView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		int progressPosition = (Integer) progressData.get("currentProgress" + String.valueOf(position));
		
		progress.setProgress(progressPosition);
		
		int numNewCars = (Integer) progressData.get("currentNew" + String.valueOf(position));
		
		new_num.setText(String.valueOf(numNewCars));
		if(numNewCars > 0){
			// A positive new count turns both labels green. Otherwise they copy the total labels'
			// colours so a recycled row drops the green.
			new_num.setTextColor(0xFFA4C639);
			newcar.setTextColor(0xFFA4C639);
		}
		else {
			new_num.setTextColor(total_num.getTextColors());
			newcar.setTextColor(total.getTextColors());
		}
		
		int numTotal = (Integer) progressData.get("currentTotal" + String.valueOf(position));
		total_num.setText(String.valueOf(numTotal));
		
		int numRemoved = (Integer) progressData.get("currentRemoved" + String.valueOf(position));
		
		// The removed count is red when positive; a recycled row gets the plain colours back.
		removed_num.setText(String.valueOf(numRemoved));
		if(numRemoved > 0){
			removed_num.setTextColor(Color.RED);
			removedcar.setTextColor(Color.RED);
			
		}
		else {
			removed_num.setTextColor(total_num.getTextColors());
			removedcar.setTextColor(total.getTextColors());
		}
		
		
		
		return convertView;
	}

	
	@Override
	public boolean areAllItemsEnabled(){
		return false;
	}
    @Override
    public boolean isEnabled(int position){
    	// progressData stays null until getView first runs, so every row counts as enabled before
    	// that. After that the flag is read from thislist for the requested row.
    	if(progressData == null)
    		return true;
    	else{
    		int isDisabled = (Integer)thislist.get(position).get("rowDisabled" + String.valueOf(position));
    		if( isDisabled == 1)
    			return false;
    		else
    			return true;
    	}
    }
	/**
	 * Returns the index of the last row drawn.
	 */
	public long getPosition(){
		return position;
	}
	
	@Override
	public int getCount() {
		return savedSearchList.length;
	}

	@Override
	public Object getItem(int position) {
		return savedSearchList[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void stopProgress(){

		

	}

	/**
	 * For example, chargeProgress(2, 40) stores 40 under "currentProgress2". Setting the same map
	 * back is a no-op, and notifyDataSetChanged redraws the bar.
	 */
	public void chargeProgress(int row, int value){

		HashMap<String, Object> progressData = thislist.get(row);
		progressData.put("currentProgress" + String.valueOf(row), value);
		
		thislist.set(row, progressData);
		notifyDataSetChanged();
	}

	public void setProgressMax(int row, int max){
	}
	
	public void chargeNew(int row, int value){
		HashMap<String, Object> progressData = thislist.get(row);
		progressData.put("currentNew" + String.valueOf(row), value);
		
		thislist.set(row, progressData);
		notifyDataSetChanged();
		
	}
	public void chargeRemoved(int row, int value){
		HashMap<String, Object> progressData = thislist.get(row);
		progressData.put("currentRemoved" + String.valueOf(row), value);
		
		thislist.set(row, progressData);
		notifyDataSetChanged();
		
	}

	
	public void chargeTotal(int row, int value){
		HashMap<String, Object> progressData = thislist.get(row);
		progressData.put("currentTotal" + String.valueOf(row), value);
		
		thislist.set(row, progressData);
		notifyDataSetChanged();
		
	}
	/**
	 * enable stores 0 and disable stores 1 in the row's flag, which getView and isEnabled read.
	 */
	public void enable(int row){
		HashMap<String, Object> progressData = thislist.get(row);
		progressData.put("rowDisabled" + String.valueOf(row), 0);
		
		thislist.set(row, progressData);
		notifyDataSetChanged();
	}
	public void disable(int row){
		HashMap<String, Object> progressData = thislist.get(row);
		progressData.put("rowDisabled" + String.valueOf(row), 1);
		
		thislist.set(row, progressData);
		notifyDataSetChanged();
	}
	public void removeRow(int row){
		// Arrays.asList gives a fixed-size list, so it is copied before removal. Removing row 1
		// from a, b, c leaves a, c.
		List<String> titles = new ArrayList<String>(Arrays.asList(savedSearchList));
		titles.remove(row);
		savedSearchList = titles.toArray(new String[titles.size()]);

		thislist.remove(row);
		// The rows below move up one, and their counts to the keys of their new index
		for(int x = row; x < thislist.size(); x++) {
			// For example, after removing row 1 of three, the map now at index 1 has
			// "currentTotal2" copied into "currentTotal1". The old suffixed keys are left in
			// place.
			for(String key : new String[] {"currentTotal", "rowDisabled", "currentProgress", "currentNew", "currentRemoved"}) {
				thislist.get(x).put(key + String.valueOf(x), thislist.get(x).get(key + String.valueOf(x + 1)));
			}
		}
		notifyDataSetChanged();

	}
}
