package com.brilavel.smartknorns.commonutil.synchronization;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.MasterRemoteControlPannelModel;
import com.brilavel.smartknorns.database.model.RemoteControlCodeModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.google.gson.Gson;

import net.tsz.afinal.FinalDb;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlUtilTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aDownloadedBackupBringsBackTheRemotesWithTheirIdsKeysCodesAndTile() throws Exception {
		FinalDb db = FinalDb.create(context);
		db.saveWithId(new Gson().fromJson("{id:7,name:'电视遥控器',type:2}", RemoteControlModel.class));
		db.saveWithId(new Gson().fromJson("{id:40,cpid:7,tag:'power'}", MasterRemoteControlPannelModel.class));
		RemoteControlCodeModel code = new RemoteControlCodeModel();
		code.setRemoteControlId(7);
		code.setButtonId(40);
		code.setCodeNo(1700000000);
		db.save(code);
		ShortCutModel tile = new ShortCutModel();
		tile.setRelatedid(7);
		tile.setShortcutType("tvRemoteControl");
		db.save(tile);

		JSONObject request = new JSONObject(new RemoteControlUtil().upload(context, "10001"));
		assertEquals("uploadRemoteControl", request.getString("method"));
		JSONObject data = new JSONObject(request.getString("data"));
		db.deleteAll(RemoteControlModel.class);
		new RemoteControlUtil().download(context, data.getJSONArray("data").toString());

		assertEquals("电视遥控器", db.findById(7, RemoteControlModel.class).getName());
		assertEquals("power", db.findById(40, MasterRemoteControlPannelModel.class).getTag());
		assertEquals(1, db.findAllByWhere(RemoteControlCodeModel.class, "remoteControlId=7 and buttonId=40").size());
		assertEquals("tvRemoteControl", ShortcutDao.getShortCutModelByControlId(context, 7).getShortcutType());
		assertEquals(1, db.findAll(ShortCutModel.class).size());
	}
}
