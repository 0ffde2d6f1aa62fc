/*
 * Builds and reads the linkage rules of scenes. It finds free trigger slots on a plug, turns
 * stored detail rows back into conditions for display, sharing and deletion, fills
 * LinkageDetailModel and LinkageModel rows from confirmed conditions, and converts scene steps
 * into the action part of the command. Trigger numbers reach the detail fields only through
 * getField and setField. The slot arrays together with ALL and SUFFIX tie each number to its kind,
 * so setLinkageDetailModel and setLinkageModel expect the same numbers that getTrigNum hands out.
 */
package com.brilavel.smartknorns.commonutil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.view.ContextThemeWrapper;

import com.brilavel.smartknorns.database.dao.LinkageDetailDao;
import com.brilavel.smartknorns.database.model.LinkageDetailModel;
import com.brilavel.smartknorns.database.model.LinkageModel;
import com.brilavel.smartknorns.database.model.LinkageTempModel;
import com.brilavel.smartknorns.database.model.RemoteControlCodeModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.SceneDetailModel;
import com.brilavel.smartknorns.database.model.SceneRecordModel;
import com.tianmeng.smartplugcronus.R;

import java.util.List;
import java.util.Random;

import net.tsz.afinal.FinalDb;

/**
 * Linkage (场景联动) rules: the command a host plug stores, its trigger numbers, and the local rows.
 *
 * Command (sent with plugName addlinkage; the delete form with deletelinkage):
 *   wan_phone%%<num>#<save|update>%%<cond>[%<cond>...]%%<action>%%linkage
 *   wan_phone%%<num>#<phoneMac>%%<cond with unset>[%...]%%linkage          (delete)
 * The plug answers with text ending in linkage_ack (with repeat_linkagenum in it when a #save number
 * is already taken), or exactly "fail".
 * An update lists the scene's old conditions as unset first, then the new ones as set.
 *
 * Condition: <mac>#<pwd>#<trignum>#<v1|none>#<v2|none>#<repeat|none>#<set|unset>
 *   mac/pwd   the plug that watches the trigger
 *   v1, v2    time window: on and off time "yyyy-MM-dd-HH:mm:ss"; time point: the time, v2 none;
 *             temp: °C threshold; hum: % threshold; lum: level 1-5; body: none;
 *             door magnet / RF button: the remote's history (its id on the plug);
 *             plug state: open or close
 *   repeat    days 1 (Sunday) .. 7 (Saturday), comma separated, "0" for once; none for sensors
 * Screens first put placeholders into SceneDetailActivity.linakgeCMD: %linkageNumForSave%,
 * %linkageTrinumForSave%, %linkageMacForSave%, %linkagePwdForSave%, %linkageSendMSGForSave%.
 *
 * Trigger numbers (slots of one plug; getTrigNum gives the first free one, or "none" when full):
 *   0,1 temp above / 2,3 temp below          temp1-4
 *   4 lum above / 5,6 lum below              lum1-3
 *   7 hum above / 8 hum below                hum1-2
 *   11,12,14,15 time window                  timer1,2,4,5
 *   13 low power (AutoBlackOutActivity, not kept in these rows)
 *   16,17 time point                         timer6,7
 *   18,19,20 body sensor                     body1-3
 *   21,22,23 RF magic button                 doorBell1-3
 *   24 door magnet open / 25 closed          magnetometer1-2
 *   37 plug turned on / 38 turned off        deviceState1-2
 * One rule (linkage number) holds a scene's conditions: a sensor/state condition fires the action
 * only while the rule's time window (if it has one) is open; a time point fires it by itself.
 *
 * Action: steps joined by "%", each ending with its module word:
 *   <mac>%<pwd>%<open|close>%<relay|light>                 plug relay / night light
 *   <mac>%<pwd>%operate#...%uart                           plugin command (IR/RF key, air-con, alarm)
 *   delay<seconds>%delay<id>%delay                         wait before the steps after it
 * (AutoBlackOutActivity puts its delay after its close step: the time the low power must last.)
 *
 * Local rows: one LinkageModel (sceneId, linkageNum without #save/#update, has* "y"/"n") and one
 * LinkageDetailModel a scene (linkageId = sceneId). Its mac holds "<mac><suffix>" entries, comma
 * separated, suffix by kind: :temp :hum :lum :timer :body :rf :mc :deviceState. Stored values:
 * temp "25°C", hum "45%", lum "1".."5", body "y", others as sent; repart and isPoint (y time point,
 * n window) belong to the timer. Cloud backup sends temp/hum without their unit (getData).
 */
public class LinkageUtil {

	/**
	 * These are the slot arrays per kind; trigger 13 is in none of them, so kindOf, getTrignum and
	 * getInfo never report it.
	 */
	private static final int[] TEMP = {0, 1, 2, 3};
	private static final int[] LUM = {4, 5, 6};
	private static final int[] HUM = {7, 8};
	private static final int[] SECTION = {11, 12, 14, 15};
	private static final int[] POINT = {16, 17};
	private static final int[] BODY = {18, 19, 20};
	private static final int[] RF = {21, 22, 23};
	private static final int[] MC = {24, 25};
	private static final int[] STATE = {37, 38};
	/**
	 * Several places share the order of ALL: SUFFIX here, the has flags in setLinkageModel and the
	 * type names in getLinkageInfo. Index 3 is the time window and index 4 the time point, and
	 * both are stored under ":timer".
	 */
	private static final int[][] ALL = {TEMP, LUM, HUM, SECTION, POINT, BODY, RF, MC, STATE};
	private static final String[] SUFFIX = {":temp", ":lum", ":hum", ":timer", ":timer", ":body", ":rf", ":mc", ":deviceState"};
	/**
	 * Labels for light levels 1-5, indexed by level minus one in getLumStr.
	 */
	private static final String[] LUM_STR = {"一级", "两级", "三级", "四级", "五级"};

	/**
	 * null记为""，上传下载用
	 */
	public static String getData(String value) {
		return value == null ? "" : value;
	}

	/**
	 * up_temp/up_hum：本地值去掉单位后上传；temp/hum：下载的数值加上单位
	 */
	public static String getData(String value, String type) {
		// Null and empty values both return "" before any unit handling.
		value = getData(value);
		if ("".equals(value)) {
			return value;
		}
		// For example, "25°C" with "up_temp" becomes "25" and "45" with "hum" becomes "45%". A
		// value that already carries its unit, or any unknown type, returns the value unchanged.
		if ("up_temp".equals(type)) {
			return value.replace("°C", "");
		}
		if ("up_hum".equals(type)) {
			return value.replace("%", "");
		}
		if ("temp".equals(type) && !value.endsWith("°C")) {
			return value + "°C";
		}
		if ("hum".equals(type) && !value.endsWith("%")) {
			return value + "%";
		}
		return value;
	}

	/**
	 * 插座上某类触发条件的空闲触发号，已满返回"none"。type：0时间(isPoint定时点/否则时间段)
	 * 1人体 2温度 3湿度 4光照 5门磁 6插座状态 7魔力按钮；isMore：大于/开
	 */
	public static String getTrigNum(Context context, int type, boolean isPoint, boolean isMore, String mac) {
		// Types 2-6 choose their slots by isMore and type 0 by isPoint. Types 1 and 7, and any
		// other type through the default branch, ignore both flags.
		int[] slots;
		switch (type) {
		case 0:
			slots = isPoint ? POINT : SECTION;
			break;
		case 1:
			slots = BODY;
			break;
		case 2:
			slots = isMore ? new int[]{0, 1} : new int[]{2, 3};
			break;
		case 3:
			slots = isMore ? new int[]{7} : new int[]{8};
			break;
		case 4:
			slots = isMore ? new int[]{4} : new int[]{5, 6};
			break;
		case 5:
			slots = isMore ? new int[]{24} : new int[]{25};
			break;
		case 6:
			slots = isMore ? new int[]{37} : new int[]{38};
			break;
		default:
			slots = RF;
			break;
		}
		// Rows are matched by substring on the stored mac list, so every row that names this plug
		// under any suffix is searched. The mac is escaped and quoted for SQL.
		List<LinkageDetailModel> rows = LinkageDetailDao.getLinkageBySearch(context,
				"mac like " + DatabaseUtils.sqlEscapeString("%" + mac + "%"));
		// The first slot that is empty in all matched rows wins. For temperature above, temp1 set
		// in some row gives "1", and temp2 also set gives "none".
		for (int trig : slots) {
			boolean used = false;
			for (LinkageDetailModel row : rows) {
				if (!"".equals(getData(getField(row, trig)))) {
					used = true;
				}
			}
			if (!used) {
				return "" + trig;
			}
		}
		return "none";
	}

	/**
	 * Fills the given model in place and returns it. result holds value 1, linkageInfo value 2,
	 * repart the repeat days and type set or unset, in the same order as the condition fields.
	 */
	public static LinkageTempModel setLinkageTemp(LinkageTempModel ltm, String trignum, String val1, String val2, String repeat, String isSet) {
		ltm.setTrignum(trignum);
		ltm.setResult(val1);
		ltm.setLinkageInfo(val2);
		ltm.setRepart(repeat);
		ltm.setType(isSet);
		return ltm;
	}

	/**
	 * 一个条件：mac#pwd#触发号#值1#值2#重复#set/unset
	 */
	public String getLinkageChange(LinkageTempModel ltm, String mac, String pwd) {
		// For example, trigger 0 with values 25, none, none and set, on plug m with password p,
		// gives "m#p#0#25#none#none#set".
		return mac + "#" + pwd + "#" + ltm.getTrignum() + "#" + ltm.getResult() + "#" + ltm.getLinkageInfo()
				+ "#" + ltm.getRepart() + "#" + ltm.getType();
	}

	/**
	 * 场景旧联动的删除条件，每个前面带"%"；没有时返回""
	 */
	public static String getDeleteConditions(Context context, List<LinkageDetailModel> rows) {
		// Each used trigger of each row becomes an unset condition with none values. For example,
		// a row using triggers 0 and 11 on plug m gives
		// "%m#p#0#none#none#none#unset%m#p#11#none#none#none#unset".
		String conditions = "";
		LinkageUtil lu = new LinkageUtil();
		for (LinkageDetailModel row : rows) {
			String trignums = lu.getTrignum(row);
			if ("".equals(trignums)) {
				continue;
			}
			String mac = lu.getMac(row);
			// The password is looked up per row through DataUtil, using the mac that getMac
			// returns for the row.
			String pwd = DataUtil.getDevicePWD(context, mac);
			for (String trignum : trignums.split(",")) {
				LinkageTempModel ltm = setLinkageTemp(new LinkageTempModel(), trignum, "none", "none", "none", "unset");
				conditions = conditions + "%" + lu.getLinkageChange(ltm, mac, pwd);
			}
		}
		return conditions;
	}

	/**
	 * 联动明细里所有已用的触发号，逗号分隔
	 */
	public String getTrignum(LinkageDetailModel ldm) {
		// Walks the triggers in ALL order and drops the leading comma. temp2 and body1 set give
		// "1,18"; a row with nothing set gives "".
		String trignums = "";
		for (int[] kind : ALL) {
			for (int trig : kind) {
				if (!"".equals(getData(getField(ldm, trig)))) {
					trignums = trignums + "," + trig;
				}
			}
		}
		return "".equals(trignums) ? "" : trignums.substring(1);
	}

	/**
	 * 联动明细所在的插座mac
	 */
	public String getMac(LinkageDetailModel ldm) {
		// An empty suffix skips the kind search, so this returns the first entry without its
		// suffix.
		return getMac(ldm.getMac(), "");
	}

	/**
	 * 存储的mac中某类条件(suffix如":temp")的插座mac，没有该类时取第一个
	 */
	public static String getMac(String macs, String suffix) {
		// Null or empty macs split into a single empty entry, so the result is then "".
		String[] entries = getData(macs).split(",");
		for (String entry : entries) {
			// For example, "AA:temp,BB:timer" with ":timer" returns "BB"; with ":hum" it falls
			// through to the first entry and returns "AA".
			if (!"".equals(suffix) && entry.endsWith(suffix)) {
				return entry.substring(0, entry.length() - suffix.length());
			}
		}
		// The first entry loses whichever known suffix it ends with; an entry without a known
		// suffix is returned whole.
		for (String s : SUFFIX) {
			if (entries[0].endsWith(s)) {
				return entries[0].substring(0, entries[0].length() - s.length());
			}
		}
		return entries[0];
	}

	/**
	 * "yyyy-MM-dd-HH:mm:ss"显示为"HH:mm"
	 */
	public static String getTimer(String time) {
		return TimerUtil.getTime(time);
	}

	/**
	 * 时间段或定时点：result为"开,关"或定时点时间，repart为重复
	 */
	public static LinkageTempModel getLinkageTimer(List<LinkageDetailModel> rows) {
		// A time window takes precedence; the time point slots are read only when no window slot
		// is set.
		LinkageTempModel ltm = getInfo(rows, SECTION);
		return "".equals(ltm.getTrignum()) ? getInfo(rows, POINT) : ltm;
	}

	public static LinkageTempModel getLinkageTempInfo(List<LinkageDetailModel> rows) {
		LinkageTempModel ltm = getInfo(rows, TEMP);
		if (!"".equals(ltm.getTrignum())) {
			// Triggers 0 and 1 are the above slots and 2 and 3 the below slots, so a temp2 of
			// "25°C" shows as "大于25°C".
			boolean more = "0".equals(ltm.getTrignum()) || "1".equals(ltm.getTrignum());
			ltm.setResult((more ? "大于" : "小于") + ltm.getResult());
		}
		return ltm;
	}

	public static LinkageTempModel getLinkageHumInfo(List<LinkageDetailModel> rows) {
		LinkageTempModel ltm = getInfo(rows, HUM);
		if (!"".equals(ltm.getTrignum())) {
			// Only trigger 7 is the above slot; trigger 8 is below.
			ltm.setResult(("7".equals(ltm.getTrignum()) ? "大于" : "小于") + ltm.getResult());
		}
		return ltm;
	}

	public static LinkageTempModel getLinkageLumInfo(List<LinkageDetailModel> rows) {
		return getInfo(rows, LUM);
	}

	public static LinkageTempModel getLinkageBodyInfo(List<LinkageDetailModel> rows) {
		return getInfo(rows, BODY);
	}

	public static LinkageTempModel getDoorBellInfo(List<LinkageDetailModel> rows) {
		return getInfo(rows, RF);
	}

	public static LinkageTempModel getMagnetometer1Info(List<LinkageDetailModel> rows) {
		return getInfo(rows, MC);
	}

	public static LinkageTempModel getDeviceStateInfo(List<LinkageDetailModel> rows) {
		return getInfo(rows, STATE);
	}

	/**
	 * 光照条件显示，如"大于三级"；result为等级1-5
	 */
	public static String getLumStr(String trigNum, String result) {
		// result must parse to a number from 1 to 5; "3" with trigger 4 gives "大于三级". A non-number
		// or an out-of-range level throws.
		return ("4".equals(trigNum) ? "大于" : "小于") + LUM_STR[Integer.parseInt(result) - 1];
	}

	public static String getMagnetometerStr(String trigNum) {
		return "24".equals(trigNum) ? "门磁：开" : "门磁：关";
	}

	public static String getDeviceStateStr(String trigNum) {
		return "37".equals(trigNum) ? "插座：开" : "插座：关";
	}

	/**
	 * Each of these checks is true when no row has any slot of that kind set.
	 */
	public static boolean isTempNull(List<LinkageDetailModel> rows) {
		return "".equals(getInfo(rows, TEMP).getTrignum());
	}

	public static boolean isHumNull(List<LinkageDetailModel> rows) {
		return "".equals(getInfo(rows, HUM).getTrignum());
	}

	public static boolean isLumNull(List<LinkageDetailModel> rows) {
		return "".equals(getInfo(rows, LUM).getTrignum());
	}

	public static boolean isBodyNull(List<LinkageDetailModel> rows) {
		return "".equals(getInfo(rows, BODY).getTrignum());
	}

	public static boolean isDoorBellNull(List<LinkageDetailModel> rows) {
		return "".equals(getInfo(rows, RF).getTrignum());
	}

	public static boolean isMagnetometerNull(List<LinkageDetailModel> rows) {
		return "".equals(getInfo(rows, MC).getTrignum());
	}

	public static boolean isDeviceStateNull(List<LinkageDetailModel> rows) {
		return "".equals(getInfo(rows, STATE).getTrignum());
	}

	public static boolean isTimerPointNull(List<LinkageDetailModel> rows) {
		return "".equals(getInfo(rows, POINT).getTrignum());
	}

	public static boolean isTimerSectionNull(List<LinkageDetailModel> rows) {
		return "".equals(getInfo(rows, SECTION).getTrignum());
	}

	/**
	 * 没有联动或联动没有任何触发条件
	 */
	public static boolean isNullLinkageInfo(LinkageModel lm) {
		// A linkage without a number counts as empty whatever its flags say; otherwise a single
		// "y" flag of any kind is enough to make it non-empty.
		if (lm == null || "".equals(getData(lm.getLinkageNum()))) {
			return true;
		}
		String[] has = {lm.getHasTimer(), lm.getHasTemp(), lm.getHasHum(), lm.getHasLum(), lm.getHasBody(),
				lm.getHasDoorbell(), lm.getHasMagnetometer(), lm.getHasDeviceState()};
		for (String h : has) {
			if ("y".equals(h)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 场景联动的类型(dotype)和条件，分享用；没有联动返回null
	 */
	public static LinkageTempModel getLinkageInfo(Context context, String sceneId) {
		// sceneId is escaped and quoted before it goes into the where clause.
		List<LinkageDetailModel> rows = LinkageDetailDao.getLinkageBySearch(context, "linkageId=" + DatabaseUtils.sqlEscapeString(sceneId));
		// This array runs parallel to ALL. The first kind with a set slot decides, so a scene with
		// both a temperature condition and a timer is reported as temp.
		String[] types = {"temp", "lum", "hum", "timer", "timer", "body", "rf", "magnetometer", "deviceState"};
		for (int i = 0; i < ALL.length; i++) {
			LinkageTempModel ltm = getInfo(rows, ALL[i]);
			if (!"".equals(ltm.getTrignum())) {
				ltm.setType(types[i]);
				// getInfo leaves linkageInfo empty, so the condition value is copied into it here.
				ltm.setLinkageInfo(ltm.getResult());
				return ltm;
			}
		}
		return null;
	}

	/**
	 * 插座确认保存后，把一个set条件写进场景的联动明细(已有则合并到同一行)
	 */
	public static LinkageDetailModel setLinkageDetailModel(Context context, String trigNum, String sceneId, String mac, String tempVal, String repeat) {
		List<LinkageDetailModel> rows = LinkageDetailDao.getLinkageBySearch(context, "linkageId=" + DatabaseUtils.sqlEscapeString(sceneId));
		// All conditions of one scene collect in its first detail row, or in a new model when the
		// scene has none; nothing is written to the database here.
		LinkageDetailModel ldm = rows.size() > 0 ? rows.get(0) : new LinkageDetailModel();
		ldm.setLinkageId(sceneId);
		int trig = Integer.parseInt(trigNum);
		// Temperature and humidity values gain their unit. Any other kind with an empty value
		// stores "y", so a set slot never reads as free.
		String value = tempVal;
		if (isIn(trig, TEMP)) {
			value = getData(tempVal, "temp");
		} else if (isIn(trig, HUM)) {
			value = getData(tempVal, "hum");
		} else if ("".equals(value)) {
			value = "y";
		}
		setField(ldm, trig, value);
		// Only timer slots carry repeat days and the point flag; trigger 16 sets isPoint "y" and
		// trigger 11 sets "n".
		if (isIn(trig, SECTION) || isIn(trig, POINT)) {
			ldm.setRepart(repeat);
			ldm.setIsPoint(isIn(trig, POINT) ? "y" : "n");
		}
		// kindOf picks the suffix; a trigger outside ALL, such as 13, gives -1 and throws here.
		String entry = mac + SUFFIX[kindOf(trig)];
		String macs = getData(ldm.getMac());
		// Wrapping both sides in commas matches whole entries only, so "AA:temp" is not found
		// inside "BAA:temp".
		if (!("," + macs + ",").contains("," + entry + ",")) {
			ldm.setMac("".equals(macs) ? entry : macs + "," + entry);
		}
		// The stored password is that of the plug given in this call, replacing any earlier one.
		ldm.setPwd(DataUtil.getDevicePWD(context, mac));
		return ldm;
	}

	/**
	 * 插座确认保存后的联动行；linkageNum可带"#save"/"#update"
	 */
	public static LinkageModel setLinkageModel(Context context, List<String> trigNums, String sceneId, String linkageNum) {
		LinkageModel lm = new LinkageModel();
		// Only the number before "#" is kept, so "123456#save" becomes "123456".
		lm.setLinkageNum(linkageNum.split("#")[0]);
		lm.setSceneId(sceneId);
		lm.setAddtime(DateUtil.getNowDate("yyyy-MM-dd-HH:mm:ss"));
		boolean[] has = new boolean[ALL.length];
		for (String trigNum : trigNums) {
			// Triggers outside ALL, such as 13, set no flag.
			int kind = kindOf(Integer.parseInt(trigNum));
			if (kind >= 0) {
				has[kind] = true;
			}
		}
		lm.setHasTemp(has[0] ? "y" : "n");
		lm.setHasLum(has[1] ? "y" : "n");
		lm.setHasHum(has[2] ? "y" : "n");
		// Window and point slots share the single timer flag.
		lm.setHasTimer(has[3] || has[4] ? "y" : "n");
		lm.setHasBody(has[5] ? "y" : "n");
		lm.setHasDoorbell(has[6] ? "y" : "n");
		lm.setHasMagnetometer(has[7] ? "y" : "n");
		lm.setHasDeviceState(has[8] ? "y" : "n");
		return lm;
	}

	/**
	 * 场景动作转成联动的执行部分(见类注释)；找不到遥控的动作跳过
	 */
	public String getActionCmd(Context context, List<SceneDetailModel> details, FinalDb db) {
		String cmd = "";
		for (SceneDetailModel sdm : details) {
			int type = sdm.getType();
			int action = sdm.getAction();
			if (type == 1) {
				// For example, 1 h 2 min 3 s gives 3723 and the step "%delay3723%delay<id>%delay",
				// where id is random.
				int seconds = sdm.getHour() * 3600 + sdm.getMinute() * 60 + sdm.getSecond();
				cmd = cmd + "%delay" + seconds + "%delay" + getDelayIdRandom() + "%delay";
			} else if (type == 2 || type == 3 || type == 14 || type == 15 || type == 17) {
				// action 1 closes the relay, 2 opens the light, 3 closes the light, and any other
				// value opens the relay.
				String c = action == 1 ? "close%relay" : action == 2 ? "open%light" : action == 3 ? "close%light" : "open%relay";
				cmd = cmd + step(context, sdm.getMac(), c);
			} else if (type == 16) {
				cmd = cmd + step(context, sdm.getMac(), action == 1 ? "operate#3034#quit%uart" : "operate#3034#remind#60#%uart");
			} else {
				// The remaining types need the remote control row; if that row is missing, the
				// whole step is skipped.
				RemoteControlModel rcm = db.findById(sdm.getControlId(), RemoteControlModel.class);
				if (rcm == null) {
					continue;
				}
				if (type == 6) {
					cmd = cmd + step(context, rcm.getMac(), "operate#3031#emityun#" + rcm.getBrand() + "&" + rcm.getBrandType() + "#" + sdm.getGroupString() + "%uart");
					continue;
				}
				// recordIdx lists record ids separated by commas. Empty ids, missing records and
				// the begin and end marker buttons produce nothing.
				for (String idx : getData(sdm.getRecordIdx()).split(",")) {
					SceneRecordModel record = "".equals(idx) ? null : db.findById(Integer.parseInt(idx), SceneRecordModel.class);
					if (record == null || "begin".equals(record.getButtonName()) || "end".equals(record.getButtonName())) {
						continue;
					}
					int rcType = rcm.getType();
					// Remote types 7, 8 and 10 send a named key built from a type prefix and the
					// button's English name, instead of a learned code.
					if (rcType == 7 || rcType == 8 || rcType == 10) {
						String prefix = rcType == 7 ? "xiaomi_tv_" : rcType == 8 ? "apple_tv_" : "gehua_tv_";
						cmd = cmd + step(context, rcm.getMac(), "operate#3031#emityun#" + prefix + record.getButtonEname() + "%uart");
						continue;
					}
					List<RemoteControlCodeModel> codes = db.findAllByWhere(RemoteControlCodeModel.class, "remoteControlId=" + rcm.getId() + " and buttonId=" + record.getButtonId());
					// When the id gives no code or is 0, the code is looked up by button name
					// instead. Only the first code found is sent, and if none is found nothing is
					// sent.
					if (codes.size() == 0 || record.getButtonId() == 0) {
						codes = db.findAllByWhere(RemoteControlCodeModel.class, "remoteControlId=" + rcm.getId() + " and buttonName=" + DatabaseUtils.sqlEscapeString(getData(record.getButtonName())));
					}
					if (codes.size() > 0) {
						cmd = cmd + step(context, rcm.getMac(), "operate#" + rcm.getPort() + "#emit#" + rcm.getDname() + "#" + codes.get(0).getCodeNo() + "%uart");
					}
				}
			}
		}
		// Every step begins with "%", so dropping the first character leaves the steps joined by
		// "%"; with no steps the result is "".
		return "".equals(cmd) ? "" : cmd.substring(1);
	}

	/**
	 * 联动界面的单选对话框：items 单选，选中项记在 chooser 里（ok 里用 chooser.getWhich() 取），
	 * 打开时选中 chooser 已记的项；"确定"回调 ok，"取消"关闭
	 */
	public static AlertDialog.Builder getBuilder(Context context, String title, String[] items,
			DialogInterface.OnClickListener ok, ChoiceOnClickListener chooser) {
		// Reopening preselects whatever chooser last held.
		return getBuilder(context, title, items, ok, chooser, chooser.getWhich());
	}

	/**
	 * 同上，打开时选中第 checkedItem 项
	 */
	public static AlertDialog.Builder getBuilder(Context context, String title, String[] items,
			DialogInterface.OnClickListener ok, ChoiceOnClickListener chooser, int checkedItem) {
		// chooser is seeded with the preselected index so that ok reads a valid choice even if the
		// user taps nothing.
		chooser.setWhich(checkedItem);
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.NiceAlertDialog));
		builder.setTitle(title);
		builder.setSingleChoiceItems(items, checkedItem, chooser);
		builder.setPositiveButton(context.getResources().getString(R.string.ok), ok);
		builder.setNegativeButton(context.getResources().getString(R.string.cancel), null);
		// The dialog is already showing when the builder is returned; calling show on it again
		// would open a second dialog.
		builder.show();
		return builder;
	}

	/**
	 * 新联动序号
	 */
	public static String getRandom() {
		// Gives six digits, from 100000 to 999999.
		return "" + (100000 + new Random().nextInt(900000));
	}

	/**
	 * 插座上延时器的id(避开1023-1025)
	 */
	public static String getDelayIdRandom() {
		// nextInt(1000) gives 0-999, so ids run from 1 to 1000.
		return "" + (1 + new Random().nextInt(1000));
	}

	private static String step(Context context, String mac, String cmd) {
		// An empty password is sent as "nopassword". The leading "%" lets getActionCmd concatenate
		// steps and trim the first separator once.
		String pwd = DataUtil.getDevicePWD(context, mac);
		// 空密码会在命令里留下"%%"
		return "%" + mac + "%" + ("".equals(pwd) ? "nopassword" : pwd) + "%" + cmd;
	}

	private static LinkageTempModel getInfo(List<LinkageDetailModel> rows, int[] trigs) {
		// Every field starts as "", so an empty trigger number means the kind is absent.
		LinkageTempModel ltm = setLinkageTemp(new LinkageTempModel(), "", "", "", "", "");
		// Rows are scanned in list order and slots in array order. The first set value wins and
		// brings its row's repeat days; later rows are not read.
		for (LinkageDetailModel row : rows) {
			for (int trig : trigs) {
				String value = getData(getField(row, trig));
				if (!"".equals(value)) {
					return setLinkageTemp(ltm, "" + trig, value, "", getData(row.getRepart()), "set");
				}
			}
		}
		return ltm;
	}

	private static boolean isIn(int trig, int[] kind) {
		for (int t : kind) {
			if (t == trig) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an index into ALL, SUFFIX and the has flags, or -1 when the trigger belongs to no
	 * kind.
	 */
	private static int kindOf(int trig) {
		for (int i = 0; i < ALL.length; i++) {
			if (isIn(trig, ALL[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Unknown triggers give null, which getData turns into "", so they read as free.
	 */
	private static String getField(LinkageDetailModel ldm, int trig) {
		switch (trig) {
		case 0: return ldm.getTemp1();
		case 1: return ldm.getTemp2();
		case 2: return ldm.getTemp3();
		case 3: return ldm.getTemp4();
		case 4: return ldm.getLum1();
		case 5: return ldm.getLum2();
		case 6: return ldm.getLum3();
		case 7: return ldm.getHum1();
		case 8: return ldm.getHum2();
		case 11: return ldm.getTimer1();
		case 12: return ldm.getTimer2();
		case 14: return ldm.getTimer4();
		case 15: return ldm.getTimer5();
		case 16: return ldm.getTimer6();
		case 17: return ldm.getTimer7();
		case 18: return ldm.getBody1();
		case 19: return ldm.getBody2();
		case 20: return ldm.getBody3();
		case 21: return ldm.getDoorBell1();
		case 22: return ldm.getDoorBell2();
		case 23: return ldm.getDoorBell3();
		case 24: return ldm.getMagnetometer1();
		case 25: return ldm.getMagnetometer2();
		case 37: return ldm.getDeviceState1();
		case 38: return ldm.getDeviceState2();
		default: return null;
		}
	}

	/**
	 * For unknown triggers no field changes.
	 */
	private static void setField(LinkageDetailModel ldm, int trig, String v) {
		switch (trig) {
		case 0: ldm.setTemp1(v); break;
		case 1: ldm.setTemp2(v); break;
		case 2: ldm.setTemp3(v); break;
		case 3: ldm.setTemp4(v); break;
		case 4: ldm.setLum1(v); break;
		case 5: ldm.setLum2(v); break;
		case 6: ldm.setLum3(v); break;
		case 7: ldm.setHum1(v); break;
		case 8: ldm.setHum2(v); break;
		case 11: ldm.setTimer1(v); break;
		case 12: ldm.setTimer2(v); break;
		case 14: ldm.setTimer4(v); break;
		case 15: ldm.setTimer5(v); break;
		case 16: ldm.setTimer6(v); break;
		case 17: ldm.setTimer7(v); break;
		case 18: ldm.setBody1(v); break;
		case 19: ldm.setBody2(v); break;
		case 20: ldm.setBody3(v); break;
		case 21: ldm.setDoorBell1(v); break;
		case 22: ldm.setDoorBell2(v); break;
		case 23: ldm.setDoorBell3(v); break;
		case 24: ldm.setMagnetometer1(v); break;
		case 25: ldm.setMagnetometer2(v); break;
		case 37: ldm.setDeviceState1(v); break;
		case 38: ldm.setDeviceState2(v); break;
		default: break;
		}
	}
}
