/*
 * Moves user data between local FinalDb tables and a server reached through MinaSSLUtil. The
 * upload methods read every local linkage, device or shortcut row, add the user id stored under
 * "userinfo"/"userid" in shared preferences, and send it as {"method": name, "data": payload}; the
 * send*Msg methods send the same user id to ask for a download. The down/download methods parse
 * the reply text, check the method named inside its "res" field, empty the matching local table
 * and refill it from "datalist". downloadShortcut keeps only shortcuts whose mac already has a
 * local device row, so devices need to be downloaded before shortcuts.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Message;

import com.brilavel.smartknorns.activity.SettingActivity;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLUtil;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.LinkageDetailDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.LinkageDetailModel;
import com.brilavel.smartknorns.database.model.LinkageModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.tianmeng.smartplugcronus.R;

import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadOrDownInfoUtil {
	
	/**
	 * 更新联动
	 */
	public static void updateLinkage(final Context context,MinaSSLReceiveListener mr){
		// Any exception while reading the tables or building the JSON lands in the catch below, so
		// nothing is sent for that call rather than a partial upload.
		try{
			String userid = LocalInfoUtil.getValueFromSP(context,"userinfo","userid");
			FinalDb db = FinalDb.create(context);
			List<LinkageModel> linkages = db.findAll(LinkageModel.class);
			JSONArray jsonArray = new JSONArray();
			// Each linkage becomes one object; the timer, sensor, isDo and needPush flags pass
			// through LinkageUtil.getData, while hasDoorbell, hasMagnetometer and hasDeviceState
			// are put as stored.
			for(LinkageModel linkage2:linkages){
				JSONObject cmObject = new JSONObject();
				cmObject.put("linkageNum", linkage2.getLinkageNum());
				cmObject.put("addtime", LinkageUtil.getData(linkage2.getAddtime()));
				cmObject.put("hasTimer", LinkageUtil.getData(linkage2.getHasTimer()));
				cmObject.put("hasTemp", LinkageUtil.getData(linkage2.getHasTemp()));
				cmObject.put("hasHum", LinkageUtil.getData(linkage2.getHasHum()));
				cmObject.put("hasLum", LinkageUtil.getData(linkage2.getHasLum()));
				cmObject.put("hasBody", LinkageUtil.getData(linkage2.getHasBody()));
				cmObject.put("isDo", LinkageUtil.getData(linkage2.getIsDo()));
				cmObject.put("needPush", LinkageUtil.getData(linkage2.getNeedPush()));
				cmObject.put("hasDoorbell", linkage2.getHasDoorbell());
				cmObject.put("hasMagnetometer", linkage2.getHasMagnetometer());
				cmObject.put("hasDeviceState", linkage2.getHasDeviceState());
				JSONArray cJsonArray = new JSONArray();
				// Detail rows are matched by linkageId equal to this linkage's sceneId, the same
				// link downLinkage writes; the value is quoted with sqlEscapeString because it is
				// concatenated into the where clause.
				List<LinkageDetailModel> ldms = LinkageDetailDao.getLinkageBySearch(context, "linkageId="+DatabaseUtils.sqlEscapeString(String.valueOf(linkage2.getSceneId())));
				// Only the first matching detail is sent, so "details" holds zero or one element.
				if(ldms!=null&&ldms.size()>0){
					LinkageDetailModel ldm = ldms.get(0);
					JSONObject cJsonObject = new JSONObject();
					cJsonObject.put("mac", LinkageUtil.getData(ldm.getMac()));
					cJsonObject.put("pwd", LinkageUtil.getData(ldm.getPwd()));
					// Temperatures and humidities pass the "up_temp"/"up_hum" mode here, while
					// downLinkage passes "temp"/"hum" when storing them, so the two directions
					// call LinkageUtil.getData with different modes.
					cJsonObject.put("temp1", LinkageUtil.getData(ldm.getTemp1(),"up_temp"));
					cJsonObject.put("temp2", LinkageUtil.getData(ldm.getTemp2(),"up_temp"));
					cJsonObject.put("temp3", LinkageUtil.getData(ldm.getTemp3(),"up_temp"));
					cJsonObject.put("temp4", LinkageUtil.getData(ldm.getTemp4(),"up_temp"));
					cJsonObject.put("hum1", LinkageUtil.getData(ldm.getHum1(),"up_hum"));
					cJsonObject.put("hum2", LinkageUtil.getData(ldm.getHum2(),"up_hum"));
					cJsonObject.put("lum1", LinkageUtil.getData(ldm.getLum1()));
					cJsonObject.put("lum2", LinkageUtil.getData(ldm.getLum2()));
					cJsonObject.put("lum3", LinkageUtil.getData(ldm.getLum3()));
					cJsonObject.put("body1", LinkageUtil.getData(ldm.getBody1()));
					cJsonObject.put("body2", LinkageUtil.getData(ldm.getBody2()));
					cJsonObject.put("body3", LinkageUtil.getData(ldm.getBody3()));
					cJsonObject.put("repart", LinkageUtil.getData(ldm.getRepart()));
					cJsonObject.put("timer1", LinkageUtil.getData(ldm.getTimer1()));
					cJsonObject.put("timer2", LinkageUtil.getData(ldm.getTimer2()));
					// timer3 is always sent empty, and downLinkage never reads it back.
					cJsonObject.put("timer3", "");
					cJsonObject.put("timer4", LinkageUtil.getData(ldm.getTimer4()));
					cJsonObject.put("timer5", LinkageUtil.getData(ldm.getTimer5()));
					cJsonObject.put("timer6", LinkageUtil.getData(ldm.getTimer6()));
					cJsonObject.put("timer7", LinkageUtil.getData(ldm.getTimer7()));
					cJsonObject.put("isPoint", LinkageUtil.getData(ldm.getIsPoint()));
					cJsonObject.put("magnetometer1", ldm.getMagnetometer1());
					cJsonObject.put("magnetometer2", ldm.getMagnetometer2());
					cJsonObject.put("doorBell1", ldm.getDoorBell1());
					cJsonObject.put("doorBell2", ldm.getDoorBell2());
					cJsonObject.put("doorBell3", ldm.getDoorBell3());
					cJsonObject.put("deviceState1", ldm.getDeviceState1());
					cJsonObject.put("deviceState2", ldm.getDeviceState2());
					cJsonArray.put(cJsonObject);
				}
				cmObject.put("details", cJsonArray);
				cmObject.put("sceneid", linkage2.getSceneId());
				jsonArray.put(cmObject);
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userid", userid);
			jsonObject.put("data", jsonArray);
			
			// "data" holds the inner object as a string, not a nested object, so the receiver sees
			// {"method":"uploadLinkage","data":"{\"userid\":...}"}; the send*Msg methods below
			// nest an object instead.
			JSONObject jObject = new JSONObject();
			jObject.put("method","uploadLinkage");
			jObject.put("data",jsonObject.toString());
			
			LogUtil.logMsg(context, "updatata======"+jObject.toString());
			new MinaSSLUtil(context).sendSSLMsg(jObject.toString(), mr);
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 下载联动
	 */
	public static void downLinkage(Context context,String msg){
		// Expects msg shaped like {"res": "<JSON text with a method field>", "datalist":
		// {"linkages": [...], "linkageDetails": [...]}}; a missing key makes get throw, which the
		// catch below prints and ignores.
		FinalDb db = FinalDb.create(context);
		LogUtil.logMsg(context, "downMsg =======" + msg);
		try {
			JSONObject jsonObject = new JSONObject(msg);
			// Concatenating with "" turns whatever "res" holds into text, so it may be a nested
			// object or a string containing JSON; both parse on the next step.
			String string = "" + jsonObject.get("res");

			if (string != null && !"".equals(string)) {
				JSONObject jObject = new JSONObject(string);
				String method = (""+jObject.get("method"));
				
				if("downLinkage".equals(method)){
					// Going through toString lets datalist arrive either as an object or as a JSON
					// string.
					JSONObject datalistJson = new JSONObject(((jsonObject.get("datalist")).toString()));
					JSONArray linkagelistJson = new JSONArray(datalistJson.get("linkages").toString());
					JSONArray linkageDetailListJson = new JSONArray(datalistJson.get("linkageDetails").toString());
					
					// Both tables are emptied before any entry is parsed, so if a later entry
					// throws (for example a non-numeric "id"), the local tables keep only the
					// entries saved before it.
					db.deleteAll(LinkageModel.class);
					db.deleteAll(LinkageDetailModel.class);
					
					for (int i = 0; i < linkagelistJson.length(); i++) {
						JSONObject nObject = (JSONObject) linkagelistJson.get(i);
						LinkageModel lm = new LinkageModel();
						lm.setAddtime(nObject.getString("addtime"));
						lm.setHasBody(nObject.getString("hasBody"));
						lm.setHasHum(nObject.getString("hasHum"));
						lm.setHasTemp(nObject.getString("hasTemp"));
						lm.setHasLum(nObject.getString("hasLum"));
						lm.setHasTimer(nObject.getString("hasTimer"));
						// The server's id is set on the model before saveWithId, so local rows
						// carry the server's ids.
						lm.setId(Integer.parseInt(nObject.getString("id")));
						lm.setLinkageNum(nObject.getString("linkageNum"));
						lm.setSceneId(nObject.getString("sceneId"));
						// Optional keys are found by searching the object's JSON text for the
						// quoted key name; when absent, hasMagnetometer and hasDoorbell keep the
						// model's defaults, while isDo, hasDeviceState and needPush get the
						// fallbacks "isDo", "" and "n".
						if(nObject!=null&&nObject.toString().contains("\"hasMagnetometer\"")){
							lm.setHasMagnetometer(nObject.getString("hasMagnetometer"));
						}
						if(nObject!=null&&nObject.toString().contains("\"hasDoorbell\"")){
							lm.setHasDoorbell(nObject.getString("hasDoorbell"));
						}
						if(nObject!=null&&nObject.toString().contains("\"isDo\"")){
							lm.setIsDo(nObject.getString("isDo"));
						}else{
							lm.setIsDo("isDo");
						}
						
						if(nObject!=null&&nObject.toString().contains("\"hasDeviceState\"")){
							lm.setHasDeviceState(nObject.getString("hasDeviceState"));
						}else{
							lm.setHasDeviceState("");
						}
						if(nObject!=null&&nObject.toString().contains("\"needPush\"")){
							String pushState = nObject.getString("needPush");
							LogUtil.logMsg(context, "uuuuuuuuuuu====pushState"+pushState+"");
							// Each linkage with a non-empty needPush posts its raw JSON object to
							// SettingActivity.handler as message 11111, so three such linkages
							// post three messages.
							if(pushState!=null&&!"".equals(pushState)){
								Message m = Message.obtain();
								m.what = 11111;
								m.obj = nObject;
								SettingActivity.handler.sendMessage(m);
							}
							lm.setNeedPush(nObject.getString("needPush"));
						}else{
							lm.setNeedPush("n");
						}
						
						db.saveWithId(lm);
					}
					for(int i=0; i<linkageDetailListJson.length();i++){
						JSONObject nObject = (JSONObject) linkageDetailListJson.get(i);
						LinkageDetailModel ldm = new LinkageDetailModel();
						ldm.setBody1(nObject.getString("body1"));
						ldm.setBody2(nObject.getString("body2"));
						ldm.setBody3(nObject.getString("body3"));
						ldm.setHum1(LinkageUtil.getData(nObject.getString("hum1"), "hum"));
						ldm.setHum2(LinkageUtil.getData(nObject.getString("hum2"), "hum"));
						ldm.setId(Integer.parseInt(nObject.getString("id")));
						ldm.setIsPoint(nObject.getString("isPoint"));
						// The detail's linkageId is filled from its sceneId, which is the column
						// updateLinkage searches on.
						ldm.setLinkageId(nObject.getString("sceneId"));
						ldm.setLum1(nObject.getString("lum1"));
						ldm.setLum2(nObject.getString("lum2"));
						ldm.setLum3(nObject.getString("lum3"));
						ldm.setMac(nObject.getString("mac"));
						ldm.setPwd(nObject.getString("pwd"));
						ldm.setRepart(nObject.getString("repart"));
						ldm.setTemp1(LinkageUtil.getData(nObject.getString("temp1"), "temp"));
						ldm.setTemp2(LinkageUtil.getData(nObject.getString("temp2"), "temp"));
						ldm.setTemp3(LinkageUtil.getData(nObject.getString("temp3"), "temp"));
						ldm.setTemp4(LinkageUtil.getData(nObject.getString("temp4"), "temp"));
						ldm.setTimer1(nObject.getString("timer1"));
						ldm.setTimer2(nObject.getString("timer2"));
						ldm.setTimer4(nObject.getString("timer4"));
						ldm.setTimer5(nObject.getString("timer5"));
						ldm.setTimer6(nObject.getString("timer6"));
						ldm.setTimer7(nObject.getString("timer7"));
						// The presence of magnetometer1 gates all five magnetometer and doorbell
						// fields, so an entry that has magnetometer1 but lacks any of the others
						// throws and ends the download at that entry; deviceState1 gates
						// deviceState2 the same way.
						if(nObject!=null&&nObject.toString().contains("\"magnetometer1\"")){
							ldm.setMagnetometer1(nObject.getString("magnetometer1"));
							ldm.setMagnetometer2(nObject.getString("magnetometer2"));
							ldm.setDoorBell1(nObject.getString("doorBell1"));
							ldm.setDoorBell2(nObject.getString("doorBell2"));
							ldm.setDoorBell3(nObject.getString("doorBell3"));
						}
						if(nObject!=null&&nObject.toString().contains("\"deviceState1\"")){
							ldm.setDeviceState1(nObject.getString("deviceState1"));
							ldm.setDeviceState2(nObject.getString("deviceState2"));
						}
						db.saveWithId(ldm);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新插座
	 */
	public static void uploadDevice(final Context context,MinaSSLReceiveListener mr) {
		// Sends one entry per local device with its mac, name, password and its version under
		// deviceType.
		String userid = LocalInfoUtil.getValueFromSP(context,"userinfo","userid");

		FinalDb db = FinalDb.create(context);
		List<DeviceModel> deviceModels = db.findAll(DeviceModel.class);
		JSONArray jsonArray = new JSONArray();
		for (DeviceModel deviceModel : deviceModels) {
			JSONObject cmObject = new JSONObject();
			// A failed put is swallowed and the object, possibly partly filled, is still added to
			// the array.
			try {
				cmObject.put("deviceMac", deviceModel.getMac());
				cmObject.put("deviceName", deviceModel.getName());
				cmObject.put("deviceType", deviceModel.getVersion());
				cmObject.put("devicePwd", deviceModel.getPassword());
			} catch (Exception e) {
			}
			jsonArray.put(cmObject);
		}
		JSONObject jsonObject = new JSONObject();
		try {
			// Prefixing with "" sends the text "null" when no user id is stored.
			jsonObject.put("userId", "" + userid);
			jsonObject.put("deviceInfo", jsonArray);
		} catch (Exception e) {
			e.printStackTrace();
		}

		JSONObject jObject = new JSONObject();
		try {
			jObject.put("method", "uploadDevice");
			// As in updateLinkage, the payload goes under "data" as a JSON string.
			jObject.put("data", jsonObject.toString());
		} catch (Exception e) {
		}
		LogUtil.logMsg(context, "updatata======" + jObject.toString());
		new MinaSSLUtil(context).sendSSLMsg(jObject.toString(), mr);

	}

	

	/**
	 * 更新快捷方式
	 */
	public static void uploadShortcut(final Context context,MinaSSLReceiveListener mr) {
		String userid = LocalInfoUtil.getValueFromSP(context,"userinfo","userid");
		// Each shortcut is sent with its device mac and its title under "deviceName", the key
		// downloadShortcut reads back as the title.
		List<ShortCutModel> deviceModels = ShortcutDao.getDeviceAll(context);
		LogUtil.logMsg(context, "======deviceModels.size========="+deviceModels.size());
		JSONArray jsonArray = new JSONArray();
		for (ShortCutModel deviceModel : deviceModels) {
			LogUtil.logMsg(context, "======deviceModel.getDeviceMa========="+deviceModel.getDeviceMac());
			JSONObject cmObject = new JSONObject();
			try {
				cmObject.put("deviceMac", deviceModel.getDeviceMac());
				cmObject.put("deviceName", deviceModel.getTitle());
			} catch (Exception e) {
			}
			jsonArray.put(cmObject);
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", "" + userid);
			jsonObject.put("deviceInfo", jsonArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("JsonObject========="+jsonObject.toString());
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("method", "uploadShortcutDevice");
			jObject.put("data", jsonObject.toString());
		} catch (Exception e) {
		}
		LogUtil.logMsg(context, "updatata======" + jObject.toString());
		new MinaSSLUtil(context).sendSSLMsg(jObject.toString(), mr);

	}

	/**
	 * 下载插座
	 */
	public static void downloadDeivce(final Context context,MinaHandler minaHandler,String msg){
		// Expects {"res": "<JSON with method downDevice>", "datalist": [{deviceMac, deviceName,
		// devicePwd?, deviceType?}, ...]}; any parse failure stops the loop and is printed below.
		FinalDb db = FinalDb.create(context);
		LogUtil.logMsg(context, "downMsg =======" + msg);
		try {
			JSONObject jsonObject = new JSONObject(msg);
			String string = "" + jsonObject.get("res");

			if (string != null && !"".equals(string)) {
				JSONObject jObject = new JSONObject(string);
				String method = (""+jObject.get("method"));
				
				if("downDevice".equals(method)){
					JSONArray jsonArray = new JSONArray(((jsonObject.get("datalist")).toString()));
					// The device table is emptied first and refilled one entry at a time below.
					db.deleteAll(DeviceModel.class);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject nObject = (JSONObject) jsonArray.get(i);
						DeviceModel deviceModel = new DeviceModel();
						deviceModel.setMac("" + nObject.getString("deviceMac"));
						deviceModel.setName("" + nObject.getString("deviceName"));
						// A password is kept only when devicePwd exists and is neither empty nor
						// the text "null"; otherwise the marker "nopassword" is stored.
						if(nObject!=null&&nObject.toString().contains("\"devicePwd\"")&&!(""+nObject.getString("devicePwd")).equals("")&&!(""+nObject.getString("devicePwd")).equals("null")){
							deviceModel.setPassword("" + nObject.getString("devicePwd"));
						}else{
							deviceModel.setPassword("nopassword");
						}
						// New rows get flag "new", online 1, empty status and shortcut "off";
						// downloadShortcut later changes the flag and shortcut state for devices
						// that have a shortcut.
						deviceModel.setFlag("new");
						deviceModel.setIsOnline(1);
						deviceModel.setStatus("");
						deviceModel.setShortCutExists("off");
						// Version defaults from the mac, "00:15:..." giving 1 and any other mac 2;
						// a deviceType that is neither empty nor "null" then replaces it, e.g. mac
						// "00:15:AA" with deviceType "5" ends as 5, and a non-numeric deviceType
						// throws and stops the loop.
						if (("" + nObject.getString("deviceMac")).startsWith("00:15")) {
							deviceModel.setVersion(1);
						} else {
							deviceModel.setVersion(2);
						}
						if(nObject!=null&&nObject.toString().contains("\"deviceType\"")&&!(""+nObject.getString("deviceType")).equals("")&&!(""+nObject.getString("deviceType")).equals("null")){
							deviceModel.setVersion(Integer.parseInt(""+nObject.getString("deviceType")));
						}
						String myIp = NetUtil.getMacAddress(context);
						String localMac = myIp.replaceAll(":", "-").toLowerCase(Locale.ENGLISH);
						// A device is saved only when DeviceDao.getDeviceByMac returns null for
						// its mac.
						DeviceModel dm = DeviceDao.getDeviceByMac(context, deviceModel.getMac());
						if(dm==null){
							DeviceDao.saveDevice(context, deviceModel);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles a "downShortcutDevice" reply whose datalist is an array of {deviceMac, deviceName},
	 * replacing every stored shortcut.
	 */
	public static void downloadShortcut(final Context context,String msg){
		FinalDb db = FinalDb.create(context);
		LogUtil.logMsg(context, "downMsg =======" + msg);
		try {
			JSONObject jsonObject = new JSONObject(msg);
			String string = "" + jsonObject.get("res");

			if (string != null && !"".equals(string)) {
				JSONObject jObject = new JSONObject(string);
				String method = (""+jObject.get("method"));
				
				if("downShortcutDevice".equals(method)){
					JSONArray jsonArray = new JSONArray(((jsonObject.get("datalist")).toString()));
					LogUtil.logMsg(context, "short jsonArray.length()==="+jsonArray.length());
					// All shortcuts are removed before reading, so entries skipped below are lost
					// locally.
					db.deleteAll(ShortCutModel.class);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject nObject = (JSONObject) jsonArray.get(i);
						String mac = ("" + nObject.getString("deviceMac"));
						DeviceModel dm = DeviceDao.getDeviceByMac(context, mac);
						// Shortcuts whose mac has no local device are dropped, which is why
						// devices must be present first.
						if(dm!=null){
							ShortCutModel shortCutModel = new ShortCutModel();
							shortCutModel.setDeviceMac("" + nObject.getString("deviceMac"));
							shortCutModel.setTitle("" + nObject.getString("deviceName"));
							shortCutModel.setShortcutType("device");
							shortCutModel.setIsOnline(1);
							shortCutModel.setRelatedid(dm.getId());
							// orderNo is the entry's index in the server list, counting skipped
							// entries, so if entry 1 is skipped the saved ones get 0 and 2.
							shortCutModel.setOrderNo(i);
							// The icon follows the device's version: 1, 2, 5 and 6 each have their
							// own drawable and every other version uses the generation-3 icon.
							if(dm.getVersion()==1){
								shortCutModel.setIcon(R.drawable.home_plug_online_icon);
							}else if(dm.getVersion()==2){
								shortCutModel.setIcon(R.drawable.home_plug_generation2_icon);
							}else if(dm.getVersion()==5){
								shortCutModel.setIcon(R.drawable.home_k2pro);
							}else if(dm.getVersion()==6){
								shortCutModel.setIcon(R.drawable.home_plc);
							}else{
								shortCutModel.setIcon(R.drawable.home_plug_generation3_icon);
							}
							shortCutModel.setDeviceTitle("" + nObject.getString("deviceName"));
							// Looking the device up again lets it be marked as having a shortcut,
							// renamed to the shortcut title and set to flag "old" before the
							// shortcut, pointing at that device's id, is saved.
							DeviceModel device = DeviceDao.getDeviceByMac(context, "" + nObject.getString("deviceMac"));
							if(device!=null){
								device.setShortCutExists("on");
								device.setName(shortCutModel.getDeviceTitle());
								device.setFlag("old");
								DeviceDao.updateDevice(context, device);
								shortCutModel.setRelatedid(device.getId());
							}
							ShortcutDao.saveShortcut(context, shortCutModel);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for the device list; unlike the uploads, "data" is a nested object {"userid": ...}, and
	 * the method name is the one downloadDeivce checks for.
	 */
	public static void sendDownDeviceMsg(final Context context,MinaSSLReceiveListener mr){
		String userid = LocalInfoUtil.getValueFromSP(context,"userinfo","userid");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("method", "downDevice");
			JSONObject userInfo = new JSONObject();
			userInfo.put("userid", userid);
			jsonObject.put("data", userInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogUtil.logMsg(context, "updatata======" + jsonObject.toString());
		new MinaSSLUtil(context).sendSSLMsg(jsonObject.toString(), mr);
	}
	
	/**
	 * Same request shape for shortcuts, under the method name downloadShortcut checks for.
	 */
	public static void sendDownShortcutMsg(final Context context,MinaSSLReceiveListener mr){
		String userid = LocalInfoUtil.getValueFromSP(context,"userinfo","userid");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("method", "downShortcutDevice");
			JSONObject userInfo = new JSONObject();
			userInfo.put("userid", userid);
			jsonObject.put("data", userInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogUtil.logMsg(context, "updatata======" + jsonObject.toString());
		new MinaSSLUtil(context).sendSSLMsg(jsonObject.toString(), mr);
	}
	
	/**
	 * Same shape for linkages, with a fixed sceneid of "1" beside the user id.
	 */
	public static void sendDownLinkageMsg(final Context context,MinaSSLReceiveListener mr){
		String userid = LocalInfoUtil.getValueFromSP(context,"userinfo","userid");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("method", "downLinkage");
			JSONObject userInfo = new JSONObject();
			userInfo.put("userid", userid);
			userInfo.put("sceneid", "1");
			jsonObject.put("data", userInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogUtil.logMsg(context, "updatata======" + jsonObject.toString());
		new MinaSSLUtil(context).sendSSLMsg(jsonObject.toString(), mr);
	}
}
