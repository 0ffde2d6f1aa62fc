package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.MD5Util;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.tianmeng.smartplugcronus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import standin.World;

/** Sharing plugs with other accounts, against the stand-in cloud's table of who may use which plug. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	private static final String K2 = "28:d9:8a:00:00:02";
	private World world;
	private String owner, other;

	@Before
	public void startWorld() throws Exception {
		world = World.start();
		other = newUser("13800000012");
		owner = newUser("13800000011");
	}

	@After
	public void stopWorld() {
		World.stop();
	}

	private String newUser(String phone) {
		world.accounts.sendCheckCode(phone);
		world.accounts.checkCode(phone, world.accounts.codeFor(phone));
		String userid = world.accounts.register(phone, MD5Util.MD5("123456"), phone, "0");
		LocalInfoUtil.saveValue(RuntimeEnvironment.getApplication(), "userinfo", "userid", userid);
		LocalInfoUtil.saveValue(RuntimeEnvironment.getApplication(), "userinfo", "username", phone);
		return userid;
	}

	private void actAs(String userid) {
		LocalInfoUtil.saveValue(RuntimeEnvironment.getApplication(), "userinfo", "userid", userid);
		LocalInfoUtil.saveValue(RuntimeEnvironment.getApplication(), "userinfo", "username", world.accounts.find(userid).telephone);
	}

	/** Polls (up to 10 s), running the main looper, until the condition holds. */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue(i < 200);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The rows of a screen's list once it holds n. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> row(Activity a, int n, int i) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.authlist);
		await(() -> list.getAdapter().getCount() == n);
		return n == 0 ? null : (Map<String, Object>) list.getAdapter().getItem(i);
	}

	/** Long-presses row i of the account list and confirms the dialog. */
	private static void longPressAndConfirm(AuthListActivity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.authlist);
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void authorisedAccountIsListedOnBothSides() throws Exception {
		AuthListActivity mine = launch(AuthListActivity.class, null);
		shadowOf(mine).clickMenuItem(R.id.addauthbutton);
		AddAuthActivity add = launch(AddAuthActivity.class, shadowOf(mine).getNextStartedActivity());
		((TextView) add.findViewById(R.id.telephoneText)).setText("13800000012");
		shadowOf(add).clickMenuItem(R.id.completeButton);
		await(() -> "授权成功".equals(ShadowToast.getTextOfLatestToast()) && add.isFinishing());
		Map<String, Object> row = row(launch(AuthListActivity.class, null), 1, 0);
		assertEquals("13800000012/" + other + "/1", row.get("telephone") + "/" + row.get("userid") + "/" + row.get("type"));
		actAs(other);
		row = row(launch(AuthListActivity.class, null), 1, 0);
		assertEquals("13800000011/" + owner + "/2", row.get("telephone") + "/" + row.get("userid") + "/" + row.get("type"));
	}

	@Test
	public void longPressOnAnAccountIAuthorisedRemovesIt() throws Exception {
		world.binds.users.put(owner + "&" + other, "02-00-00-00-00-00");
		AuthListActivity mine = launch(AuthListActivity.class, null);
		row(mine, 1, 0);
		longPressAndConfirm(mine, 0);
		row(mine, 0, 0);
		assertTrue(world.binds.users.isEmpty());
	}

	@Test
	public void longPressOnAnAccountThatAuthorisedMeFetchesItsPlugPasswords() throws Exception {
		world.binds.owners.put(K2, owner);
		world.plugs.find(K2).password = "k2secret";
		world.binds.users.put(owner + "&" + other, "aa-bb-cc-dd-ee-ff");
		DeviceModel plug = new DeviceModel();
		plug.setMac(K2);
		plug.setPassword("nopassword");
		DeviceDao.saveDevice(RuntimeEnvironment.getApplication(), plug);
		actAs(other);
		AuthListActivity list = launch(AuthListActivity.class, null);
		assertEquals("aa-bb-cc-dd-ee-ff", row(list, 1, 0).get("phonemac"));
		longPressAndConfirm(list, 0);
		await(() -> "已获取密码".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("k2secret", DeviceDao.getDeviceByMac(RuntimeEnvironment.getApplication(), K2).getPassword());
	}
}
