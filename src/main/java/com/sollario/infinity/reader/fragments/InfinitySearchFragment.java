/*
 * Builds the search screen on top of the inherited search fragment. It inflates the layout, keeps
 * the inherited query in step with the text box, and starts a search from the submit button. An
 * optional "foregroundColor" argument tints the submit button, both radio buttons and the text
 * box. Picking a result sets the activity result with the hit's page and then finishes the
 * activity. The result code depends on whether the hit belongs to the edition already open.
 */
package com.sollario.infinity.reader.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.sollario.infinity.R;
import com.sollario.infinity.components.Consts;
import com.sollario.readersdkv3.activities.sections.reader.search.V3_SearchAdapter;
import com.sollario.readersdkv3.activities.sections.reader.search.V3_Search_Fragment;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;

public class InfinitySearchFragment extends V3_Search_Fragment{
	
	protected EditText queryText;
	protected RadioButton editionRadioButton;
	protected RadioButton archiveRadioButton;
	/**
	 * Default tint, used when the arguments carry no "foregroundColor". A value taken from the
	 * arguments must be in a form Color.parseColor accepts, or onCreateView throws.
	 */
	protected String foregroundColour = "#777777";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_search, container, false);
		
		editionRadioButton = (RadioButton)rootView.findViewById(R.id.edition_rb);
		archiveRadioButton = (RadioButton)rootView.findViewById(R.id.archive_rb);
		
		Bundle args = getArguments();
		if (args != null){
			if (args.containsKey("foregroundColor")){
				foregroundColour = args.getString("foregroundColor");
			}
		}
		
		rootView.findViewById(R.id.progress_spinner).setVisibility(View.GONE);
		
		Button submitButton = (Button)rootView.findViewById(R.id.fragment_search_submitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Searches only when the inherited query has three or more characters. queryText
				// is assigned further down, but a click can only arrive after onCreateView has
				// returned, so the field is set by then.
				if (query.length() > 2){
				    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(queryText.getWindowToken(), 0);
				    
					doSearch(0);
				}
			}
		});
		
		queryText = (EditText)rootView.findViewById(R.id.fragment_search_queryText);
		queryText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Copies the whole box into the inherited query on every change, so query matches
				// what is on screen when submit is pressed.
				query = queryText.getText().toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		

        // Null only when the arguments map "foregroundColor" to null. In that case every widget
        // keeps its layout colours.
        if (foregroundColour != null){
            int foregroundColourInt = Color.parseColor(foregroundColour);

            submitButton.getBackground().setColorFilter(foregroundColourInt, PorterDuff.Mode.SRC_ATOP);

            // ColorStateList uses the first row whose states match. A pressed or checked widget
            // draws white text, and any other enabled one draws the foreground colour.
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_pressed},
                    new int[] { android.R.attr.state_checked},
                    new int[] { android.R.attr.state_enabled}
            };

            int[] colors = new int[] {
                    Color.WHITE,
                    Color.WHITE,
                    foregroundColourInt};

            ColorStateList colorStateList = new ColorStateList(states, colors);

            editionRadioButton.setTextColor(colorStateList);
            editionRadioButton.getBackground().setColorFilter(foregroundColourInt, PorterDuff.Mode.SRC_ATOP);
            archiveRadioButton.setTextColor(colorStateList);
            archiveRadioButton.getBackground().setColorFilter(foregroundColourInt, PorterDuff.Mode.SRC_ATOP);

            submitButton.setTextColor(colorStateList);

            queryText.getBackground().setColorFilter(foregroundColourInt, PorterDuff.Mode.SRC_ATOP);
        }


		return rootView;
	}	
	

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		V3_SearchAdapter thisAdapter = (V3_SearchAdapter)l.getAdapter();
        PS_SearchResult result = (PS_SearchResult)thisAdapter.getItem(position);

        Intent returnIntent = new Intent();

        // Result page numbers are 1-based and positions are 0-based, so a hit on page 5 returns
        // position 4.
        returnIntent.putExtra("position", result.pnum - 1); 	// 0 Based
        // editionGuid must be non-null here. A hit in another edition also carries its id under
        // "eGuid" and uses the search result code instead of the pages result code.
        if (editionGuid.equals(result.eid)){
        	getActivity().setResult(Consts.Requests.REQUEST_PAGES_RESULT, returnIntent);
        }else{
        	returnIntent.putExtra("eGuid", result.eid);
        	getActivity().setResult(Consts.Requests.REQUEST_SEARCH_RESULT, returnIntent);	//CUSTOM ACTION
        }
		
		finishActivity();
		
	}
	

}
