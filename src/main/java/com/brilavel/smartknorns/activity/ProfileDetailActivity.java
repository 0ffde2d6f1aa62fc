/*
 * Shows the profile of the user with id userid and reloads it on every resume, so returning from
 * the nickname or password screen shows the row as it now stands. The gender radio group writes
 * straight to that user row and posts a ChangeGenderEvent. Its listener is detached while onResume
 * sets the stored value, so loading does not count as a change. A picked gallery image is copied
 * into the app's files directory, and its path is saved, which onResume then reads to draw it
 * rounded.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.ImageUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.database.dao.UserDao;
import com.brilavel.smartknorns.database.model.UserModel;
import com.brilavel.smartknorns.event.ChangeGenderEvent;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 个人资料：头像(从相册选一张，存为文件，路径记在userface/faceimage)、昵称(UpdateNicknameActivity)、
 * 性别(UserModel.sex，"1"为男，"0"为女；改后发ChangeGenderEvent)、修改密码(UpdatePwdActivity)。
 */
public class ProfileDetailActivity extends RootActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private static final int PICK_AVATAR = 1;
	private ImageView avatar;
	private RadioGroup gender;
	private UserModel userModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_detail);
		initCommonHeader(getString(R.string.profile_title));
		// Only the left header button is active; it reaches onClick's default branch and closes
		// the screen.
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
		commonheaderleftbtn.setOnClickListener(this);
		avatar = (ImageView) findViewById(R.id.profile_avatar);
		gender = (RadioGroup) findViewById(R.id.profile_gender);
		findViewById(R.id.profile_avatar_layout).setOnClickListener(this);
		findViewById(R.id.profile_nickname_layout).setOnClickListener(this);
		findViewById(R.id.profile_pwd_layout).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		userModel = UserDao.getUserByUserId(this, userid);
		if (userModel != null) {
			((TextView) findViewById(R.id.profile_nickname)).setText(userModel.getNickname());
			// Detaching the listener keeps check() from saving the value just loaded and posting a
			// needless ChangeGenderEvent.
			gender.setOnCheckedChangeListener(null);
			// Any sex value other than "1", null included, checks woman.
			gender.check("1".equals(userModel.getSex()) ? R.id.profile_man : R.id.profile_woman);
			gender.setOnCheckedChangeListener(this);
		}
		String photoPathString = LocalInfoUtil.getValueFromSP(this, "userface", "faceimage");
		// An empty value means no avatar has been chosen yet, so the default background stays.
		if (!photoPathString.equals("")) {
			try {
				// Any exception while decoding or rounding is only logged, and the avatar keeps
				// its current background.
				avatar.setBackgroundDrawable(new BitmapDrawable(getResources(),
						ImageUtil.getRoundedCornerBitmap(BitmapFactory.decodeFile(photoPathString))));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_avatar_layout:
			Intent pick = new Intent(Intent.ACTION_PICK);
			pick.setType("image/*");
			startActivityForResult(pick, PICK_AVATAR);
			break;
		case R.id.profile_nickname_layout:
			startActivity(new Intent(this, UpdateNicknameActivity.class));
			break;
		case R.id.profile_pwd_layout:
			startActivity(new Intent(this, UpdatePwdActivity.class));
			break;
		default:
			finish();
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Without a loaded user row there is nothing to update, so the change is ignored.
		if (userModel == null) {
			return;
		}
		userModel.setSex(checkedId == R.id.profile_man ? "1" : "0");
		UserDao.updateUser(this, userModel);
		EventBus.getDefault().post(new ChangeGenderEvent(userModel.getSex()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, another request or a result without a Uri leaves the avatar unchanged.
		if (requestCode != PICK_AVATAR || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		// Every pick overwrites the same file, so the stored path is the same each time and
		// onResume shows the newest image.
		File file = new File(getFilesDir(), "userface");
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			OutputStream out = new FileOutputStream(file);
			// Both streams are closed even if copying fails, and the path is saved only when
			// copying and closing have succeeded.
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			LocalInfoUtil.saveValue(this, "userface", "faceimage", file.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent xmppConnectionEvent) {
	}

	@Override
	public void doReceive(Intent intent) {
	}

	@Override
	public void initHongMiHeader() {
	}
}
