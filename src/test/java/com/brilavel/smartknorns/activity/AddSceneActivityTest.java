/*
 * Drives one scene-editor session end to end with Robolectric. The editor is launched, the add
 * button starts a picker, two results are handed back to that picker request, and the header's
 * right button saves. Storage is not stubbed, so the checks read the FinalDb tables the activity
 * wrote and compare them with the result intent it set for its caller.
 */
package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brilavel.smartknorns.database.model.SceneDetailModel;
import com.brilavel.smartknorns.database.model.SceneModel;
import com.brilavel.smartknorns.Phone;
import com.tianmeng.smartplugcronus.R;

import net.tsz.afinal.FinalDb;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A new scene's action list (first time: over its guide): picked actions go where operationType says, and are saved in that order. */
@RunWith(RobolectricTestRunner.class)
public class AddSceneActivityTest {

	@Rule
	public final Phone phone = new Phone();

	@Test
	public void savesPickedActionsInOrderUnderANewScene() {
		AddSceneActivity activity = phone.open(AddSceneActivity.class, null);
		// the first time, the guide opens over the screen
		assertEquals(AddSceneGuildActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.add_scene_add).performClick();
		// Both results below answer this same picker request, so the second action is added
		// without another click on the add button.
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals("add", pick.getStringExtra("operationType"));
		// The first result carries operationType "add" and is appended. The second carries "0" and
		// is expected to end up first in the saved order, as the checks at the end require.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("operationType", "add")
				.putExtra("type", "3").putExtra("title", "living room 2K 打开").putExtra("action", "0")
				.putExtra("mac", "28:d9:8a:00:00:02"));
		// a delay put before the first row
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("operationType", "0")
				.putExtra("type", "1").putExtra("title", "延时5分钟").putExtra("hour", "0").putExtra("minute", "5")
				.putExtra("second", "0"));
		activity.findViewById(R.id.commonheaderrightbtn).performClick();

		FinalDb db = FinalDb.create(activity);
		List<SceneModel> scenes = db.findAll(SceneModel.class);
		assertEquals(1, scenes.size());
		// The scene's numeric id is turned into text because the result extra and the where clause
		// below both compare it as a String.
		String sceneId = "" + scenes.get(0).getId();
		assertEquals(sceneId, shadowOf(activity).getResultIntent().getStringExtra("sceneId"));
		// The checks rely on the rows coming back in the order the editor saved them. Index 0 must
		// be the delay (type 1, minute 5) and index 1 the plug action (type 3).
		List<SceneDetailModel> steps = db.findAllByWhere(SceneDetailModel.class, "sceneId=" + sceneId);
		assertEquals(2, steps.size());
		assertEquals(1, steps.get(0).getType());
		assertEquals(5, steps.get(0).getMinute());
		assertEquals(3, steps.get(1).getType());
		assertEquals("28:d9:8a:00:00:02", steps.get(1).getMac());
	}
}
