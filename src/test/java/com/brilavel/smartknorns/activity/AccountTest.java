package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.Phone;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.MD5Util;
import com.brilavel.smartknorns.database.dao.UserDao;
import com.brilavel.smartknorns.database.model.UserModel;
import com.tianmeng.smartplugcronus.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Accounts;

/** The start and account jobs, each against the stand-in world's cloud. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Rule
	public final Phone phone = new Phone();
	private Accounts accounts;

	/**
	 * phone.world() first drops any XMPP login left by an earlier test and then starts the world;
	 * its accounts are kept so tests can query the cloud side directly.
	 */
	@Before
	public void startWorld() throws Exception {
		accounts = phone.world().accounts;
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Phone.await polls every 50 ms for up to 60 s and runs what is posted to the main looper
	 * without moving its clock, so the toast that a cloud reply posts can appear.
	 */
	private static void awaitToast(String text) throws Exception {
		Phone.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void startGoesFromSplashThroughLoadingToLoginOrRegist() throws Exception {
		phone.open(SplashActivity.class, null);
		// Moves the main looper's clock two seconds forward, so any post the splash screen delayed
		// by up to that long runs before the next screen is looked for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		phone.openNext(LoadingActivity.class);
		phone.openNext(LoginOrRegistActivity.class);
		// Passes once the start has added an entry to the world's friends map; the check is
		// awaited because that request is asynchronous.
		Phone.await(() -> !accounts.friends.isEmpty());
	}

	@Test
	public void newPhoneRegistersInThreeStepsAndOpensMain() throws Exception {
		String number = "13800000001";
		RegisterStep1Activity step1 = phone.open(RegisterStep1Activity.class, null);
		type(step1, R.id.mobilenum, number);
		step1.findViewById(R.id.fetchauthcodebtn).performClick();
		RegisterStep2Activity step2 = phone.openNext(RegisterStep2Activity.class);
		// The code comes straight from the world; step 2 takes it in the field whose id is
		// mobilenum, and step 3 takes the password in that field too.
		type(step2, R.id.mobilenum, accounts.codeFor(number));
		step2.findViewById(R.id.nextstep).performClick();
		RegisterStep3Activity step3 = phone.openNext(RegisterStep3Activity.class);
		type(step3, R.id.mobilenum, "secret1");
		type(step3, R.id.confirmpwd, "secret1");
		step3.findViewById(R.id.finishbtn).performClick();
		// next() only reads the started intent, so the main screen is checked by name without
		// being opened.
		assertEquals(MainActivity.class.getName(), phone.next().getComponent().getClassName());
		assertEquals(accounts.byTelephone(number).userid, LocalInfoUtil.getValueFromSP(step3, "userinfo", "userid"));
		assertTrue(accounts.checkPassword(number, MD5Util.MD5("secret1")));
	}

	@Test
	public void loginOpensMainAndStoresUserid() throws Exception {
		String userid = phone.account("13800000002");
		// account() saved the login under userinfo; clearing it makes the app go through the login
		// screen with nothing stored.
		LocalInfoUtil.clearValues(phone.app, "userinfo");
		phone.open(LoginOrRegistActivity.class, null).findViewById(R.id.login_btn).performClick();
		LoginActivity login = phone.openNext(LoginActivity.class);
		type(login, R.id.mobilenum, "13800000002");
		type(login, R.id.pwd, Phone.PWD);
		login.findViewById(R.id.dologin).performClick();
		MainActivity main = phone.openNext(MainActivity.class);
		assertEquals(userid, main.userid);
		// account() registered the number as the nickname, so the saved local user row shows that
		// number.
		assertEquals("13800000002", UserDao.getUserByUserId(main, userid).getNickname());
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		phone.account("13800000003");
		LoginActivity login = phone.open(LoginActivity.class, null);
		login.findViewById(R.id.dologin).performClick();
		// The empty-field toasts are already there right after the click, so they are asserted
		// directly; the wrong-password toast follows the cloud's reply and is awaited.
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		type(login, R.id.mobilenum, "13800000003");
		login.findViewById(R.id.dologin).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.pwd, "wrong");
		login.findViewById(R.id.dologin).performClick();
		awaitToast("登录失败");
		assertFalse(login.isFinishing());
	}

	@Test
	public void passwordChangesOnTheCloud() throws Exception {
		phone.account("13800000004");
		UpdatePwdActivity screen = phone.open(UpdatePwdActivity.class, null);
		type(screen, R.id.pwd, "newpass4");
		type(screen, R.id.confirmpwd, "newpass4");
		screen.findViewById(R.id.finishbtn).performClick();
		awaitToast("修改成功");
		assertTrue(accounts.checkPassword("13800000004", MD5Util.MD5("newpass4")));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void nicknameChangesOnTheCloudAndOnThePhone() throws Exception {
		String userid = phone.account("13800000005");
		UserModel user = new UserModel();
		user.setUserId(userid);
		user.setNickname("13800000005");
		// The local row is saved first so that the rename has a row to change on the phone.
		UserDao.saveUser(phone.app, user);
		UpdateNicknameActivity screen = phone.open(UpdateNicknameActivity.class, null);
		type(screen, R.id.nickname, "小明");
		screen.commonheaderrightbtn.performClick();
		awaitToast("修改成功");
		assertEquals("小明", accounts.byTelephone("13800000005").nickname);
		assertEquals("小明", UserDao.getUserByUserId(screen, userid).getNickname());
	}
}
