package com.brilavel.smartknorns.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.component.ParamButton;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.MasterRemoteControlPannelDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.MasterRemoteControlPannelModel;
import com.brilavel.smartknorns.database.model.RemoteControlCodeModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.tsz.afinal.FinalDb;

/**
 * 遥控器按键面板：电视、窗帘、天猫魔盒、收音机、车库门、魔力按钮(学习按键)与小米盒子、苹果电视、
 * 歌华机顶盒(按键名)共用，各子类只给出自己的默认按键。
 *
 * The keys are MasterRemoteControlPannelModel rows under cpid = the remote's id, the rows the
 * universal remote keeps and ShowMasterRCRecordActivity draws; a remote without any yet gets its
 * kind's keys() (icon as in ShowMasterRCActivity.getResource, a 4-wide grid). Learned-code remotes
 * do what ShowMasterRCActivity does: a tap sends the code learned for the key
 * (RemoteControlCodeModel by remoteControlId and buttonId = the key row's id), as
 * operate#<port>#emit#<dname>#<codeNo>; a key without one, or a long press, learns it:
 * operate#<port>#learn#<dname>#<code> every 3 s until the plug echoes it, then check#… every 3 s
 * until it answers ok or fail (code = the time in seconds). Named-key remotes (types 7, 8, 10) send
 * operate#3031#emityun#<prefix><key name> as HomeSceneFragment's scene replay does.
 */
public abstract class KeyPanelActivity extends RootActivity implements OnClickListener, OnLongClickListener {

	/** Key backgrounds by icon number 1-23, the order of ShowMasterRCActivity.getResource. */
	static final int[] ICONS = {R.drawable.universal_auto_button, R.drawable.universal_av_button, R.drawable.universal_home_button,
			R.drawable.universal_back_button, R.drawable.universal_add_button, R.drawable.universal_minu_button,
			R.drawable.universal_up_button, R.drawable.universal_down_button, R.drawable.universal_ok_button,
			R.drawable.universal_10_button, R.drawable.universal_1_button, R.drawable.universal_2_button, R.drawable.universal_3_button,
			R.drawable.universal_4_button, R.drawable.universal_5_button, R.drawable.universal_6_button, R.drawable.universal_7_button,
			R.drawable.universal_8_button, R.drawable.universal_9_button, R.drawable.universal_20_button,
			R.drawable.universal_21_button, R.drawable.universal_22_button, R.drawable.universal_23_button};

	protected FinalDb db;
	protected RemoteControlModel controlModel;
	protected int controlId;
	protected DeviceModel deviceModel;
	protected FrameLayout mainView;
	protected final Handler handler = new Handler();
	private PopupWindow menu;
	private PopupWindow waitWindow;
	private final Lock lock = new ReentrantLock();
	private final Condition reply = lock.newCondition();
	private volatile boolean isWait = false;
	private boolean learnAcked;
	private String learnCmd;
	private ParamButton learnKey;

	/** The kind's keys for a new remote: {string resource "key_<name>", icon 1-23}. */
	protected int[][] keys() {
		return new int[0][];
	}

	protected int layout() {
		return R.layout.showmasterrc_pannel;
	}

	/** The remote the "controlId" extra (its id as a string) names. */
	protected RemoteControlModel loadRemote() {
		return db.findById(Integer.parseInt(getIntent().getStringExtra("controlId")), RemoteControlModel.class);
	}

	/** The scene replay's named-key prefix for a remote type, null for learned-code remotes. */
	static String prefix(int type) {
		return type == 7 ? "xiaomi_tv_" : type == 8 ? "apple_tv_" : type == 10 ? "gehua_tv_" : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout());
		db = FinalDb.create(this);
		controlModel = loadRemote();
		controlId = controlModel.getId();
		deviceModel = DeviceDao.getDeviceByMac(this, controlModel.getMac());
		initCommonHeader(controlModel.getName());
		mainView = (FrameLayout) findViewById(R.id.mainview);
		List<MasterRemoteControlPannelModel> rows = MasterRemoteControlPannelDao.getMasterRemoteControlPannelByCpid(this, controlId);
		if (rows.isEmpty()) {
			int[][] keys = keys();
			for (int i = 0; i < keys.length; i++) {
				String name = getResources().getResourceEntryName(keys[i][0]);
				MasterRemoteControlPannelModel row = new MasterRemoteControlPannelModel();
				row.setCpid(controlId);
				row.setTag(name.substring(name.indexOf('_') + 1));
				row.setTitle(getResources().getString(keys[i][0]));
				row.setIcon(keys[i][1]);
				row.setAuto(keys[i][1] == 1);
				place(this, row, i);
				MasterRemoteControlPannelDao.saveMasterRemoteControlPannel(this, row);
			}
			rows = MasterRemoteControlPannelDao.getMasterRemoteControlPannelByCpid(this, controlId);
		}
		for (MasterRemoteControlPannelModel row : rows) {
			ParamButton key = createKey(this, row);
			key.setOnClickListener(this);
			key.setOnLongClickListener(this);
			mainView.addView(key);
		}

		View waitView = getLayoutInflater().inflate(R.layout.wait_popwindow, null);
		waitWindow = new PopupWindow(waitView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		waitWindow.setAnimationStyle(R.style.popupAnimation);
		waitView.findViewById(R.id.cancelImage).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				waitWindow.dismiss();
				stopLearning();
			}
		});
	}

	/** Places the i-th key of a panel on a 4-wide grid of key-sized cells. */
	static void place(Context context, MasterRemoteControlPannelModel row, int i) {
		int size = context.getResources().getDimensionPixelOffset(R.dimen.tv_control_iconsize);
		int cell = size + size / 4;
		row.setX(size / 4 + i % 4 * cell);
		row.setY(size / 4 + i / 4 * cell);
	}

	/** A key as ShowMasterRCActivity draws it: at x, y in the panel, its icon, its title when auto. */
	static ParamButton createKey(Context context, MasterRemoteControlPannelModel row) {
		int size = context.getResources().getDimensionPixelOffset(R.dimen.tv_control_iconsize);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
		params.leftMargin = row.getX();
		params.topMargin = row.getY();
		ParamButton key = new ParamButton(context);
		key.setTag(row.getTag());
		key.setBackgroundResource(row.getIcon() >= 1 && row.getIcon() <= ICONS.length ? ICONS[row.getIcon() - 1] : ICONS[0]);
		key.setParamBool(row.isAuto());
		if (row.isAuto()) {
			key.setText(row.getTitle());
			key.setTextColor(context.getResources().getColor(R.color.black));
		}
		key.setContentDescription(row.getTitle());
		key.setLayoutParams(params);
		key.setBtnId(row.getId());
		return key;
	}

	@Override
	public void initCommonHeader(String title) {
		super.initCommonHeader(title);
		commonheaderleftbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		View menuView = getLayoutInflater().inflate(R.layout.remote_control_menu, null);
		menuView.findViewById(R.id.scene_control_menu_edit).setVisibility(View.GONE);
		menuView.findViewById(R.id.scene_control_menu_update).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.dismiss();
				deleteRemote();
			}
		});
		menu = new PopupWindow(menuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		menu.setBackgroundDrawable(new BitmapDrawable());
		menu.setOutsideTouchable(true);
		commonheaderrightbtn.setBackgroundResource(R.drawable.device_detail_more);
		commonheaderrightbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (menu.isShowing()) {
					menu.dismiss();
				} else {
					menu.showAsDropDown(commonheaderrightbtn);
				}
			}
		});
	}

	/** As ShowMasterRCActivity's menu: the plug forgets the remote's codes, its row and shortcut go. */
	void deleteRemote() {
		send("operate#" + controlModel.getPort() + "#delete#" + controlModel.getDname());
		db.deleteById(RemoteControlModel.class, controlId);
		ShortcutDao.deleteShortcutByControlId(this, controlId);
		finish();
	}

	@Override
	public void onClick(View v) {
		ParamButton key = (ParamButton) v;
		String prefix = prefix(controlModel.getType());
		if (prefix != null) {
			send("operate#3031#emityun#" + prefix + key.getTag());
			return;
		}
		List<RemoteControlCodeModel> codeModels = db.findAllByWhere(RemoteControlCodeModel.class,
				"remoteControlId=" + controlId + " and buttonId=" + key.getBtnId());
		if (codeModels.isEmpty()) {
			learn(key);
		} else {
			send("operate#" + controlModel.getPort() + "#emit#" + controlModel.getDname() + "#" + codeModels.get(0).getCodeNo());
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (prefix(controlModel.getType()) != null) {
			return false;
		}
		learn((ParamButton) v);
		return true;
	}

	/** Sends "wan_phone%<phone mac>%<device password>%<payload>%uart" to the remote's plug. */
	protected void send(String payload) {
		String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase(Locale.ENGLISH);
		String msgStr = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword() + "%" + payload + "%uart";
		XMPPUtil.getInstance(this).sendEncodeMessage(controlModel.getMac() + "@device-hub.example", msgStr, this, handler, phoneMac,
				deviceModel, "", null);
	}

	private void learn(ParamButton key) {
		learnKey = key;
		learnCmd = "#" + controlModel.getPort() + "#learn#" + controlModel.getDname() + "#" + (int) (System.currentTimeMillis() / 1000);
		learnAcked = false;
		isWait = true;
		waitWindow.showAtLocation(mainView, Gravity.CENTER, 0, 0);
		new Thread() {
			@Override
			public void run() {
				lock.lock();
				try {
					while (isWait) {
						send((learnAcked ? "check" : "operate") + learnCmd);
						reply.await(3, TimeUnit.SECONDS);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					lock.unlock();
				}
			}
		}.start();
	}

	private void stopLearning() {
		lock.lock();
		isWait = false;
		reply.signalAll();
		lock.unlock();
		send("operate#" + controlModel.getPort() + "#quit");
	}

	public void doReceive(String body) {
		String[] sArr = body.split("%");
		if (!isWait || sArr.length < 4) {
			return;
		}
		lock.lock();
		try {
			if (sArr[3].startsWith("operate" + learnCmd)) {
				learnAcked = true;
				reply.signalAll();
			} else if (sArr[3].startsWith("check" + learnCmd) && (sArr[3].endsWith("#ok") || sArr[3].endsWith("#fail"))) {
				isWait = false;
				reply.signalAll();
			} else {
				return;
			}
		} finally {
			lock.unlock();
		}
		if (isWait) {
			return;
		}
		waitWindow.dismiss();
		if (sArr[3].endsWith("#fail")) {
			Toast.makeText(this, R.string.learn_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		// A key learned again: the plug forgets the old code, as in ShowMasterRCActivity.
		List<RemoteControlCodeModel> codeModels = db.findAllByWhere(RemoteControlCodeModel.class,
				"remoteControlId=" + controlId + " and buttonId=" + learnKey.getBtnId());
		for (RemoteControlCodeModel old : codeModels) {
			send("operate#" + controlModel.getPort() + "#deletekey#" + controlModel.getDname() + "#" + old.getCodeNo());
			db.delete(old);
		}
		RemoteControlCodeModel codeModel = new RemoteControlCodeModel();
		codeModel.setRemoteControlId(controlId);
		codeModel.setButtonId(learnKey.getBtnId());
		codeModel.setButtonName(learnKey.getContentDescription().toString());
		codeModel.setButtonEName(learnKey.getTag().toString());
		codeModel.setCodeNo(Integer.parseInt(learnCmd.substring(learnCmd.lastIndexOf('#') + 1)));
		db.save(codeModel);
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		doReceive(event.msg);
	}

	@Override
	public void doReceive(Intent intent) {
		doReceive(intent.getStringExtra("msgBody"));
	}

	@Override
	protected void onDestroy() {
		if (isWait) {
			stopLearning();
		}
		super.onDestroy();
	}

	@Override
	public void initHongMiHeader() {
		TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(controlModel.getName());
		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return true;
			}
		});
	}
}
