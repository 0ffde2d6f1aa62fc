/*
 * Checks that a phone number was typed, then hands the mail app that handles mailto: a message to
 * the address in the forget_pwd_email resource. The message uses the screen title as its subject,
 * and its body ends with the typed number.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

/**
 * 忘记密码第一步：把注册的手机号用邮件发给客服，客服在后台生成随机密码并通过邮件告知，
 * 登录后可在修改密码中自行修改(见注册页的提示)
 */
public class ForgetPasswordStep1Activity extends RootActivity {

	private EditText phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_pwd_step1);
		initCommonHeader(getString(R.string.forget_pwd_title));
		// Only the back button is used in the header.
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		phone = (EditText) findViewById(R.id.mobilenum);
		findViewById(R.id.forget_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Concatenating with "" turns the Editable into a String for the check; only a
				// completely empty field is rejected, so spaces pass.
				if ("".equals("" + phone.getText())) {
					Toast.makeText(ForgetPasswordStep1Activity.this, R.string.forget_pwd_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.forget_pwd_email)));
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.forget_pwd_title));
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.forget_pwd_mail_text) + phone.getText());
				// startActivity throws when no app handles the mailto intent; the catch shows a
				// toast instead of letting the screen crash.
				try {
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(ForgetPasswordStep1Activity.this, R.string.forget_pwd_no_mail, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The base class's event, broadcast and header hooks do nothing on this screen.
	 */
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
