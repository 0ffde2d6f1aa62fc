package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.MD5Util;
import com.brilavel.smartknorns.database.dao.UserDao;
import com.brilavel.smartknorns.database.model.UserModel;
import com.tianmeng.smartplugcronus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.Accounts;
import standin.World;

/** The start and account jobs, each against the stand-in world's cloud. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private Accounts accounts;

	@Before
	public void startWorld() throws Exception {
		accounts = World.start().accounts;
	}

	@After
	public void stopWorld() {
		World.stop();
	}

	/** Polls (up to 10 s), running the main looper, until the condition holds. */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue(i < 200);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The next activity the app starts (from any thread), within 10 s. */
	private static Intent started() throws Exception {
		final Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	private static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void awaitToast(String text) throws Exception {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private String newUser(String phone, String pwd) {
		accounts.sendCheckCode(phone);
		accounts.checkCode(phone, accounts.codeFor(phone));
		String userid = accounts.register(phone, MD5Util.MD5(pwd), phone, "0");
		LocalInfoUtil.saveValue(RuntimeEnvironment.getApplication(), "userinfo", "userid", userid);
		return userid;
	}

	@Test
	public void startGoesFromSplashThroughLoadingToLoginOrRegist() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent loading = started();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		launch(LoadingActivity.class, loading);
		assertEquals(LoginOrRegistActivity.class.getName(), started().getComponent().getClassName());
		await(() -> !accounts.friends.isEmpty());
	}

	@Test
	public void autoLoginWithGestureLockOpensMainOnlyForTheStoredPattern() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("KSmartLoginInfo", 0).edit().putBoolean("AUTO_ISCHECK", true)
				.putBoolean("hasPwd", true).putString("gesture", "1235").commit();
		launch(LoginOrRegistActivity.class, null);
		GestureVerifyActivity lock = launch(GestureVerifyActivity.class, started());
		for (String point : "12361235".split("")) {
			lock.findViewById(R.id.gesture_grid).findViewWithTag(point).performClick();
			if (point.equals("6")) {
				assertEquals("手势密码错误，请重试", ShadowToast.getTextOfLatestToast());
				assertNull(shadowOf(lock).getNextStartedActivity());
			}
		}
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void newPhoneRegistersInThreeStepsAndOpensMain() throws Exception {
		String phone = "13800000001";
		RegisterStep1Activity step1 = launch(RegisterStep1Activity.class, null);
		type(step1, R.id.mobilenum, phone);
		step1.findViewById(R.id.fetchauthcodebtn).performClick();
		RegisterStep2Activity step2 = launch(RegisterStep2Activity.class, started());
		type(step2, R.id.mobilenum, accounts.codeFor(phone));
		step2.findViewById(R.id.nextstep).performClick();
		RegisterStep3Activity step3 = launch(RegisterStep3Activity.class, started());
		type(step3, R.id.mobilenum, "secret1");
		type(step3, R.id.confirmpwd, "secret1");
		step3.findViewById(R.id.finishbtn).performClick();
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		String userid = accounts.byTelephone(phone).userid;
		assertEquals(userid, LocalInfoUtil.getValueFromSP(step3, "userinfo", "userid"));
		assertTrue(accounts.checkPassword(phone, MD5Util.MD5("secret1")));
	}

	@Test
	public void loginOpensMainAndStoresUserid() throws Exception {
		String userid = newUser("13800000002", "secret2");
		LocalInfoUtil.clearValues(RuntimeEnvironment.getApplication(), "userinfo");
		launch(LoginOrRegistActivity.class, null).findViewById(R.id.login_btn).performClick();
		LoginActivity login = launch(LoginActivity.class, started());
		type(login, R.id.mobilenum, "13800000002");
		type(login, R.id.pwd, "secret2");
		login.findViewById(R.id.dologin).performClick();
		MainActivity main = launch(MainActivity.class, started());
		assertEquals(userid, main.userid);
		assertEquals("13800000002", UserDao.getUserByUserId(main, userid).getNickname());
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		newUser("13800000003", "secret3");
		LoginActivity login = launch(LoginActivity.class, null);
		login.findViewById(R.id.dologin).performClick();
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
		newUser("13800000004", "secret4");
		UpdatePwdActivity screen = launch(UpdatePwdActivity.class, null);
		type(screen, R.id.pwd, "newpass4");
		type(screen, R.id.confirmpwd, "newpass4");
		screen.findViewById(R.id.finishbtn).performClick();
		awaitToast("修改成功");
		assertTrue(accounts.checkPassword("13800000004", MD5Util.MD5("newpass4")));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void nicknameChangesOnTheCloudAndOnThePhone() throws Exception {
		String userid = newUser("13800000005", "secret5");
		UserModel user = new UserModel();
		user.setUserId(userid);
		user.setNickname("13800000005");
		UserDao.saveUser(RuntimeEnvironment.getApplication(), user);
		UpdateNicknameActivity screen = launch(UpdateNicknameActivity.class, null);
		type(screen, R.id.nickname, "小明");
		screen.commonheaderrightbtn.performClick();
		awaitToast("修改成功");
		assertEquals("小明", accounts.byTelephone("13800000005").nickname);
		assertEquals("小明", UserDao.getUserByUserId(screen, userid).getNickname());
	}
}
