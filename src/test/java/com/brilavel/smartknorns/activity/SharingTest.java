/*
 * Covers two kinds of sharing against world.binds: account-wide authorisation through the account
 * list and add screens, and per-plug sharing through the plug's share list, its add screen and the
 * plug menu. In binds, users maps "granter&grantee" to a phone mac, owners maps a plug mac to its
 * owning account, and subs maps a plug mac to the accounts it is shared with. Setup creates the
 * other account first and the owner last; tests acting as the owner rely on that order and do not
 * call actAs. actAs switches the acting account mid-test, and row polls a list until it reaches a
 * given size.
 */
package com.brilavel.smartknorns.activity;

import static com.brilavel.smartknorns.Phone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavel.smartknorns.Phone;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.tianmeng.smartplugcronus.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import standin.World;

/** Sharing plugs with other accounts, against the stand-in cloud's table of who may use which plug. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	/**
	 * The plug mac all per-plug tests share, pass as an extra and key binds by.
	 */
	private static final String K2 = "28:d9:8a:00:00:02";
	@Rule
	public final Phone phone = new Phone();
	private World world;
	private String owner, other;

	@Before
	public void startWorld() throws Exception {
		world = phone.world();
		other = phone.account("13800000012");
		owner = phone.account("13800000011");
	}

	/**
	 * Rewriting userid and username in the "userinfo" store makes screens opened afterwards act
	 * for that account without a new login.
	 */
	private void actAs(String userid) {
		LocalInfoUtil.saveValue(phone.app, "userinfo", "userid", userid);
		LocalInfoUtil.saveValue(phone.app, "userinfo", "username", world.accounts.find(userid).telephone);
	}

	/** Row i of a screen's list, once the list holds n rows. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> row(Activity a, int n, int i) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.authlist);
		await(() -> list.getAdapter().getCount() == n);
		// With n of 0 the call only waits for the list to empty and returns null, ignoring i.
		return n == 0 ? null : (Map<String, Object>) list.getAdapter().getItem(i);
	}

	/** Long-presses row i of the account list and confirms the dialog. */
	private static void longPressAndConfirm(AuthListActivity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.authlist);
		// The listener is called directly with a null view, so the screen's long-press handler
		// must work from the position alone.
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void authorisedAccountIsListedOnBothSides() throws Exception {
		AuthListActivity mine = phone.open(AuthListActivity.class, null);
		shadowOf(mine).clickMenuItem(R.id.addauthbutton);
		AddAuthActivity add = phone.open(AddAuthActivity.class, shadowOf(mine).getNextStartedActivity());
		((TextView) add.findViewById(R.id.telephoneText)).setText("13800000012");
		shadowOf(add).clickMenuItem(R.id.completeButton);
		await(() -> "授权成功".equals(ShadowToast.getTextOfLatestToast()) && add.isFinishing());
		Map<String, Object> row = row(phone.open(AuthListActivity.class, null), 1, 0);
		// Type 1 marks an account this user authorised and type 2 one that authorised this user,
		// as the two sides assert.
		assertEquals("13800000012/" + other + "/1", row.get("telephone") + "/" + row.get("userid") + "/" + row.get("type"));
		actAs(other);
		row = row(phone.open(AuthListActivity.class, null), 1, 0);
		assertEquals("13800000011/" + owner + "/2", row.get("telephone") + "/" + row.get("userid") + "/" + row.get("type"));
	}

	@Test
	public void longPressOnAnAccountIAuthorisedRemovesIt() throws Exception {
		// The key is the granting account, "&", then the granted account.
		world.binds.users.put(owner + "&" + other, "02-00-00-00-00-00");
		AuthListActivity mine = phone.open(AuthListActivity.class, null);
		row(mine, 1, 0);
		longPressAndConfirm(mine, 0);
		// Removal must reach the world too: the list empties here and binds.users below.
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
		// The phone's local plug row starts with a placeholder password that the long press must
		// replace.
		DeviceDao.saveDevice(phone.app, plug);
		actAs(other);
		AuthListActivity list = phone.open(AuthListActivity.class, null);
		assertEquals("aa-bb-cc-dd-ee-ff", row(list, 1, 0).get("phonemac"));
		longPressAndConfirm(list, 0);
		await(() -> "已获取密码".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("k2secret", DeviceDao.getDeviceByMac(phone.app, K2).getPassword());
	}

	/** The 2K plug, owned by owner, on this phone. */
	private void ownedK2() {
		world.binds.owners.put(K2, owner);
		phone.store(world.plugs.find(K2));
	}

	private AuthDeviceListActivity shareList() {
		// Both share screens take the plug as the devicemac extra.
		return phone.open(AuthDeviceListActivity.class, new Intent().putExtra("devicemac", K2));
	}

	private AddDeviceAuthActivity shareWith(String number) {
		AddDeviceAuthActivity add = phone.open(AddDeviceAuthActivity.class, new Intent().putExtra("devicemac", K2));
		((TextView) add.findViewById(R.id.telephoneText)).setText(number);
		add.commonheaderrightbtn.performClick();
		return add;
	}

	@Test
	public void plugMenuSharesThePlugWithAnotherAccount() throws Exception {
		ownedK2();
		DeviceDetailActivity detail = phone.open(DeviceDetailActivity.class, new Intent().putExtra("mac", K2));
		detail.commonheaderrightbtn.performClick();
		shadowOf(phone.app).getLatestPopupWindow().getContentView().findViewById(R.id.device_share).performClick();
		AuthDeviceListActivity list = phone.open(AuthDeviceListActivity.class, shadowOf(detail).getNextStartedActivity());
		// The owner heads the share list as row 0; after sharing the new account is row 1 of two.
		assertEquals("13800000011", row(list, 1, 0).get("telephone"));
		list.commonheaderrightbtn.performClick();
		// The add button passes the same plug mac on to the add screen.
		assertEquals(K2, shadowOf(list).getNextStartedActivity().getStringExtra("devicemac"));
		AddDeviceAuthActivity add = shareWith("13800000012");
		await(() -> "授权成功".equals(ShadowToast.getTextOfLatestToast()) && add.isFinishing());
		assertEquals("13800000012", row(shareList(), 2, 1).get("telephone"));
	}

	@Test
	public void deleteOnAShareRowRemovesIt() throws Exception {
		ownedK2();
		world.binds.subs.put(K2, new CopyOnWriteArraySet<String>(Arrays.asList(other)));
		AuthDeviceListActivity list = shareList();
		row(list, 2, 1);
		ListView rows = (ListView) list.findViewById(R.id.authlist);
		// getView builds row 1's view afresh so its delete button can be clicked without laying
		// the list out.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.auth_item_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the owner's row remains once the share is removed.
		row(list, 1, 0);
		assertTrue(world.binds.subs.get(K2).isEmpty());
	}

	@Test
	public void phoneNumberWithoutAccountIsUserNotFound() throws Exception {
		ownedK2();
		shareWith("13800000099");
		await(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		// An unknown number leaves no share entry for any plug.
		assertTrue(world.binds.subs.isEmpty());
	}

	@Test
	public void onlyTheOwnerMayShare() throws Exception {
		ownedK2();
		actAs(other);
		AuthDeviceListActivity list = shareList();
		assertEquals("13800000011", row(list, 1, 0).get("telephone"));
		list.commonheaderrightbtn.performClick();
		assertEquals("没有权限授权此设备。只有主授权人才可以分享此设备。", ShadowToast.getTextOfLatestToast());
		// A non-owner gets the refusal toast and no add screen is started.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void sharedAccountSwitchesThePlug() throws Exception {
		ownedK2();
		actAs(other);
		phone.connect();
		// The share entry is written after connecting and before the detail screen opens, so the
		// switch tap runs as a shared account.
		world.binds.subs.put(K2, new CopyOnWriteArraySet<String>(Arrays.asList(other)));
		DeviceDetailActivity detail = phone.open(DeviceDetailActivity.class, new Intent().putExtra("mac", K2));
		detail.findViewById(R.id.device_btn).performClick();
		await(() -> "open".equals(world.plugs.find(K2).state));
	}
}
