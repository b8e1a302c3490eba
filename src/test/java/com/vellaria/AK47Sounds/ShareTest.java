/*
 * Checks under Robolectric that every share path of the Audio154720 screen sends a plain-text SEND
 * intent naming what is current. The test registers one SEND target so the action bar's provider
 * has something to list. It then shares before any playback, after playing row 3, through a
 * context item, and after stop. share drives both the Share menu item and the provider's submenu
 * and requires them to send the same text, while sent takes the next started activity and checks
 * its shape.
 */
package com.vellaria.AK47Sounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	// menu Share, context Share and the action bar's provider send what is current
	@Test
	public void shareSendsWhatIsCurrent() {
		AndroidPart part = new AndroidPart();
		Audio154720 a = part.launch().get();
		// A single ResolveInfo registered for ACTION_SEND with type text/plain gives the
		// provider's submenu a target for performIdentifierAction(0, 0) to pick.
		ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = "x";
		target.activityInfo.name = "x.Send";
		target.nonLocalizedLabel = "Send";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
		assertEquals("Listening to AK47 Sounds", share(a));
		shadowOf(a.getListView()).performItemClick(3);
		part.run();
		assertEquals(PlayerState.Playing, part.audioService.getState());
		assertEquals("Listening to Reload", share(a));
		RoboMenuItem item = new RoboMenuItem(2);
		item.setGroupId(4);
		// Context item 2 in group 4 shares row 2's title, not the playing one, and opens only one
		// intent, so it is read with sent rather than share.
		a.onContextItemSelected(item);
		assertEquals("Listening to Full auto", sent(a));
		a.onOptionsItemSelected(new MenuBuilder(a).add(0, R.id.stop, 0, "stop"));
		part.run();
		assertEquals(PlayerState.Stopped, part.audioService.getState());
		// After stop the text still names Reload, so stopping leaves the last track current.
		assertEquals("Listening to Reload", share(a));
	}

	/**
	 * sent consumes the started-activity queue, so the menu item's intent must be read before the
	 * provider's target fires the second one.
	 */
	private static String share(Audio154720 a) {
		Menu menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.share);
		a.onOptionsItemSelected(item);
		String text = sent(a);
		SubMenu targets = menu.addSubMenu("targets");
		item.getActionProvider().onPrepareSubMenu(targets);
		targets.performIdentifierAction(0, 0);
		assertEquals(text, sent(a));
		return text;
	}

	private static String sent(Audio154720 a) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Action, type and extras count are joined into one string so a single comparison demands
		// exactly one extra, the text.
		assertEquals(Intent.ACTION_SEND + " text/plain 1", intent.getAction() + " " + intent.getType() + " " + intent.getExtras().size());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
