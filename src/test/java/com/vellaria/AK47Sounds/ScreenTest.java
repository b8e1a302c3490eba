/*
 * Holds helpers the other screen tests share and checks a first start: titles reads the adapter's
 * items, arrayTitles the track titles resource and shown the text of row views, which exist only
 * for laid-out rows.
 */
package com.vellaria.AK47Sounds;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	static List<String> titles(Audio154720 a) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < a.getListAdapter().getCount(); ++i) {
			titles.add(((AudioItem) a.getListAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	static List<String> arrayTitles(Audio154720 a) {
		return Arrays.asList(a.getResources().getStringArray(R.array.Audio154720_track_titles));
	}

	/** The titles the list's rows show */
	static List<String> shown(Audio154720 a) {
		ListView list = a.getListView();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); ++i) {
			shown.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return shown;
	}

	@Test // a first start lists the tracks of the arrays as rows
	public void startsAndListsTheTracks() {
		Audio154720 a = new AndroidPart().launch().get();
		List<String> shown = shown(a);
		// Four rows, each with the title at the same place in the arrays.
		assertEquals(4, shown.size());
		assertEquals(arrayTitles(a), shown);
	}
}
