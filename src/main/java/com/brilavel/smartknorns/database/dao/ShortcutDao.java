/*
 * Stores and queries the home-screen shortcut rows in the norvoro_shortcut table through FinalDb,
 * with a fresh handle created in each method. A row is either a device shortcut (shortcutType
 * 'device', with relatedid set to the device id), a module or remote-control shortcut (found by
 * shortcutType patterns), or an ikair entry. Device shortcuts are created or refreshed from
 * DeviceModel rows fetched through DeviceDao or FinalDb, and each new shortcut takes the next free
 * orderNo from getShortcutCount so it sorts last. saveShortcut and deleteShortcut work as a pair:
 * saving a row with a pluginType first removes the matching older row, and that removal also
 * clears the device shortcuts for its MAC. String values are put into WHERE clauses through
 * escape, while numeric ids and comma-joined id lists are concatenated directly.
 */
package com.brilavel.smartknorns.database.dao;

import android.content.Context;

import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.DbModel;

/**
 * Holds only static methods and keeps no state of its own, so every call reads the database
 * afresh.
 */
public class ShortcutDao {
    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal; for example
     * O'Neil becomes O''Neil. String.valueOf turns a null argument into the text "null", so a null
     * MAC matches the literal string and never SQL NULL.
     */
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 查找shortcut
     * @param context
     * @param id
     * @return
     */
	public static ShortCutModel getShortcutModelById(Context context, int id) {
		FinalDb finalDb = FinalDb.create(context, false);
		return finalDb.findById(id, ShortCutModel.class);
	}

    public static ShortCutModel getShortCutModelByControlId(Context context, int controlId){
        FinalDb db =FinalDb.create(context,false);
        // LIKE '%ontrol' matches any shortcutType ending in "ontrol", and only the first match is
        // returned.
        List<ShortCutModel> list = db.findAllByWhere(ShortCutModel.class, "shortcutType like '%ontrol' and relatedid="+controlId);
        if(list == null || list.size() ==0){
            return null;
        }
        return list.get(0);
    }
	
	/**
	 * 所有快捷方式
	 * @param context
	 * @return
	 */
	public static List<ShortCutModel> getAllShortcut(Context context) {
		FinalDb finalDb = FinalDb.create(context, false);
		// Results are sorted by orderNo, which is the display order that getShortcutCount extends.
		List<ShortCutModel> scmList = finalDb.findAll(ShortCutModel.class, "orderNo asc");
		return scmList;
	}

	public static void deleteErrShortcut(Context context) {
		FinalDb finalDb = FinalDb.create(context, false);
		// Removes rows with no title, as well as plugin rows whose deviceMac has no plain device
		// row (pluginType empty or null) in the same table. It also removes rows whose icon equals
		// a fixed value.
		String where = "title is null or " +
						"(pluginType is not null and pluginType !='' and pluginType!='other' and deviceMac not in " +
						"(select deviceMac from norvoro_shortcut where pluginType='' or pluginType is null)) or "+
                "icon=2130838356";
		finalDb.deleteByWhere(ShortCutModel.class, where);
	}

	/**
	 * 快捷方式个数
	 * @param context
	 * @return
	 */
	public static int getShortcutCount(Context context){
		FinalDb fdb = FinalDb.create(context, false);
		// The result is the highest orderNo plus one, not a row count. For example, if the rows
		// have orderNo 0, 2 and 4, the query reads 4 and the method returns 5. An empty table
		// returns 1.
		DbModel dm = fdb.findDbModelBySQL("select  orderNo from norvoro_shortcut order by orderNo desc limit 1");
		if(dm!=null){
			return dm.getInt("orderNo")+1;
		}
		return 1;
	}

	/**
	 * 没有在快捷方式中的设备
	 * @param context
	 * @return
	 */
    public static List<DeviceModel> getNoShortcutDevice(Context context){
        FinalDb finalDb = FinalDb.create(context, false);
        // Returns devices whose id does not appear as relatedid on any shortcut, whatever the
        // shortcut's type.
        List<DeviceModel>list =  finalDb.findAllByWhere(DeviceModel.class, "id not in (select relatedid from norvoro_shortcut)");
        return list;
    }
    
    public static List<DbModel> getShortcutWithDevice(Context context){
    	FinalDb finalDb = FinalDb.create(context, false);
    	// Columns get a_ and b_ prefixes so that DbModel keys from the two tables do not clash.
    	// Because the WHERE keeps only devices with no joined shortcut, every b_ column is null in
    	// the rows returned.
    	String sql = "SELECT a.id as a_id,a.isonline as a_isonline,a.port as a_port,a.time as a_time,a.isdirect as a_isdirect," +
    			"a.flag as a_flag,a.status as a_status,a.name as a_name,a.mac as a_mac," +
    			"a.password as a_password,a.shortcutexists as a_shortcutexists,a.version as a_version,a.ip as a_ip " +
    			",b.id as b_id,b.isonline as b_isonlie,b.icon as b_icon,b.title as b_title," +
    			"b.orderNo as b_orderNo,b.shortcutType as b_shortcutType,b.relatedid as b_relatedid " +
    			"FROM norvoro_device a left join norvoro_shortcut b on a.id = b.relatedid where b.id is null";
    	return finalDb.findDbModelListBySQL(sql);
    }

    /**
     * 根据设备Mac和快捷方式类型查找快捷方式
     * @param context	
     * @param scm
     * @return
     */
    public static ShortCutModel getShortcutModelByMacAndPluginType(Context context, ShortCutModel scm) {
        FinalDb finalDb = FinalDb.create(context, false);
        // Despite the method name, the filter uses shortcutType rather than pluginType, together
        // with deviceMac.
        List<ShortCutModel> resList = finalDb.findAllByWhere(ShortCutModel.class, "deviceMac = '" + 
        		escape(scm.getDeviceMac()) + "' and shortcutType = '" + escape(scm.getShortcutType())+"'");
        if (resList.size() > 0) {
            return resList.get(0);
        }
        return null;
    }

    /**
     * 根据设备Mac和快捷方式类型查找快捷方式
     * @param context
     * @param deviceMac
     * @param shortcutType
     * @return
     */
    public static ShortCutModel getShortcutModelByMacAndPluginType(Context context, String deviceMac, String shortcutType) {
        FinalDb finalDb = FinalDb.create(context, false);
        // This overload takes the MAC and the type as strings and builds the same query as the
        // model-based version above.
        List<ShortCutModel> resList = finalDb.findAllByWhere(ShortCutModel.class, "deviceMac = '" +
                escape(deviceMac) + "' and shortcutType = '" + escape(shortcutType)+"'");
        if (resList.size() > 0) {
            return resList.get(0);
        }
        return null;
    }



    /**
     * 保存快捷方式
     * @param context
     * @param shortcutModel
     */
    public static void saveShortcut(Context context, ShortCutModel shortcutModel) {
        // The replace step runs only when pluginType is non-empty. A null or empty pluginType goes
        // straight to the save, so repeated saves of such rows create duplicates.
        if (shortcutModel.getPluginType() != null && !shortcutModel.getPluginType().equals("")) {
            ShortCutModel scm = getShortcutModelByMacAndPluginType(context, shortcutModel);
            if (scm != null) {
                // Uses deleteShortcut rather than a plain delete, so the device shortcuts for the
                // same MAC are removed as well.
                deleteShortcut(context, scm.getId());
            }
        }
        FinalDb finalDb = FinalDb.create(context, false);
        finalDb.save(shortcutModel);
    }
	
	public static ShortCutModel getShortcutByMacAndPluginType(Context context, String deviceMac, String pluginType) {
		FinalDb finalDb = FinalDb.create(context, false);
		// Unlike getShortcutModelByMacAndPluginType, this method filters on the pluginType column.
		List<ShortCutModel> list = finalDb.findAllByWhere(ShortCutModel.class, "deviceMac = '" + 
				escape(deviceMac) + "' and pluginType = '" + escape(pluginType)+"'");
		if(list == null || list.size() == 0){
			return null;
		}
		return list.get(0);
	}
	public static ShortCutModel getShortcutByMac(Context context, String deviceMac) {
		FinalDb finalDb = FinalDb.create(context, false);
		List<ShortCutModel> list = finalDb.findAllByWhere(ShortCutModel.class, "deviceMac = '" + 
				escape(deviceMac) + "' and shortcutType='device'");
		if(list == null || list.size() == 0){
			return null;
		}
		return list.get(0);
	}
    /**
     * 删除快捷方式，同时删除同一设备的插座快捷方式
     * @param context
     * @param id
     */
	public static void deleteShortcut(Context context, int id) {
		FinalDb finalDb = FinalDb.create(context, false);
        // The row is loaded first because its deviceMac is needed after the row itself is deleted.
        ShortCutModel scm = finalDb.findById(id, ShortCutModel.class);
        if (scm != null) {
            String deviceMac = scm.getDeviceMac();
            finalDb.deleteById(ShortCutModel.class, id);
            // Also deletes every 'device' shortcut tied to this MAC. That step does nothing if no
            // DeviceModel has the MAC.
            deleteShortcutByDevicemac(context, deviceMac);
        }
	}

	    /**
     * 通过deviceid删除快捷方式
     * @param deviceid
     */
    public static void deleteShortcutByDeviceId(Context context, int deviceid) {
        DeviceModel dm = DeviceDao.getDeviceById(context, deviceid);
        if (dm != null) {
            // A missing device means nothing is deleted, because the MAC is taken from the device
            // row.
            deleteShortcutByDevicemac(context, dm.getMac());
        }
    }
    /**
     * 通过设备Mac删除
     * @param mac
     */
    public static void deleteShortcutByDevicemac(Context context,String mac){
        // The delete uses the device id as relatedid. A MAC that does not resolve to a device
        // leaves all rows untouched.
        DeviceModel model=DeviceDao.getDeviceByMac(context, mac);
        if(model!=null){
            FinalDb finalDb = FinalDb.create(context, false);
            finalDb.deleteByWhere(ShortCutModel.class,"shortcutType='device' and relatedid="+model.getId());
        }
    }

    /**
     * 获取所有设备
     * @return
     */
    public static List<ShortCutModel> getDeviceAll(Context context){
        FinalDb finalDb = FinalDb.create(context, false);
        List<ShortCutModel> list = finalDb.findAllByWhere(ShortCutModel.class, "shortcutType='device'");
        return list;
    }



	         public static List<ShortCutModel> getYgPlugins(Context context){
        FinalDb finalDb = FinalDb.create(context, false);
        List<ShortCutModel> list = finalDb.findAllByWhere(ShortCutModel.class, "shortcutType='yg_module'");
        return list;
    }

    public static ShortCutModel getShortcutModelByPluginMac(Context context, String pluginMac) {
        FinalDb finalDb = FinalDb.create(context, false);
        // Returns the first row whose pluginMac matches, or null if there is none.
        List<ShortCutModel> resList = finalDb.findAllByWhere(ShortCutModel.class, "pluginMac = '" + escape(pluginMac) + "'");
        if (resList.size() > 0) {
            return resList.get(0);
        }
        return null;
    }

    /**
     * 判断设备是否在快捷方式中
     * @param deviceMac
     * @return true在 false不在
     */
    public static boolean isDeviceInShortcut(Context context, String deviceMac) {
        FinalDb finalDb = FinalDb.create(context, false);
        List<ShortCutModel> list = finalDb.findAllByWhere(ShortCutModel.class, 
        		"deviceMac = '" + escape(deviceMac) + "' and pluginType=''");
        if (list == null || list.size() == 0) {
            return false;
        }
        return true;
    }

    public static ShortCutModel getDeviceShortcut(Context context, String deviceMac) {
        FinalDb finalDb = FinalDb.create(context, false);
        List<ShortCutModel> list = finalDb.findAllByWhere(ShortCutModel.class,
                "deviceMac = '" + escape(deviceMac) + "' and (pluginType is null or pluginType='')");
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.get(0);
    }


    public static ShortCutModel getDevicesShortcut(Context context, String deviceMac) {
        FinalDb finalDb = FinalDb.create(context, false);
        List<ShortCutModel> list = finalDb.findAllByWhere(ShortCutModel.class,
                "deviceMac = '" + escape(deviceMac) + "' and shortcutType='device'");
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.get(0);
    }

    public static void deleteShortcutByControlId(Context context, int id){
        FinalDb finalDb = FinalDb.create(context, false);
        // Uses the same '%ontrol' suffix pattern and relatedid match as
        // getShortCutModelByControlId, so it deletes exactly the rows that method can find.
        finalDb.deleteByWhere(ShortCutModel.class, "shortcutType like '%ontrol' and relatedid="+id);
    }
    
    public static void deleteShortcutByPluginMac(Context context, String pluginMac){
        FinalDb finalDb = FinalDb.create(context, false);
        finalDb.deleteByWhere(ShortCutModel.class, " pluginMac='" + escape(pluginMac) + "'");
    }
    
    public static void deleteShortcutByMacAndPluginType(Context context, String deviceMac, String pluginType){
        FinalDb finalDb = FinalDb.create(context, false);
        // Deletes every row for this MAC that has this pluginType, so duplicates are removed too.
        finalDb.deleteByWhere(ShortCutModel.class, " pluginType='" + escape(pluginType) + "' and deviceMac = '" + escape(deviceMac)+"'");
    }
    
    public static void deleteShortcutByPluginName(Context context, String deviceMac, String pluginName){
        FinalDb finalDb = FinalDb.create(context, false);
        // The pluginName argument is compared against shortcutType, not pluginType.
        finalDb.deleteByWhere(ShortCutModel.class, " deviceMac='" + escape(deviceMac)+"' and shortcutType='" + escape(pluginName)+"'");
    }

    /**
     * 删除设备下所有插件
     * @param context
     * @param deviceMac
     */
    public static void deleteShortCutPluginAll(Context context, String deviceMac) {
        FinalDb finalDb = FinalDb.create(context, false);
        // Covers the six module shortcutTypes that getShortList also reads. Device and
        // remote-control shortcuts for the MAC are kept.
        finalDb.deleteByWhere(ShortCutModel.class, " deviceMac='" + escape(deviceMac)+
        		"' and shortcutType in('rf_module','rt_module','ir_module','tp_module','vd_module','yg_module')");
    }

    /**
     * 更新数据库
     * @param context
     * @param scm
     */
    public static void updateShortcut(Context context, ShortCutModel scm) {
        FinalDb finalDb = FinalDb.create(context, false);
        finalDb.update(scm);
    }

    public static void updateDeviceStateByMac(Context context, ShortCutModel scm) {
        FinalDb fdb = FinalDb.create(context, false);
        fdb.findDbModelListBySQL("select ");
    }

    /**
     * 添加插座到快捷方式
     * @param context
     * @param deviceid
     */
    public static void addShortcutByDeviceid(Context context,int deviceid){
        // Creates a shortcut only when no 'device' row already has this relatedid, which keeps one
        // device shortcut per device.
        int mCount = getShortcutCountByDeviceid(context, deviceid);
        if(mCount==0){
            FinalDb finalDb = FinalDb.create(context, false);
            DeviceModel dm = finalDb.findById(deviceid, DeviceModel.class);
            // 创建快捷方式
            ShortCutModel scm = new ShortCutModel();
            scm.setRelatedid(dm.getId());
            // 初始设置
            scm.setIsOn(dm.getStatus());
            scm.setIsOnline(dm.getIsOnline());
            scm.setShortcutType("device");
            scm.setDeviceMac(dm.getMac());
            scm.setDeviceTitle(dm.getName());
            // 判断图标
            if (dm.getVersion() == 1) {
                scm.setIcon(R.drawable.home_plug_online_icon);
            }else if(dm.getVersion()==2){
                scm.setIcon(R.drawable.home_plug_generation2_icon);
            }else if(dm.getVersion()==5){
                scm.setIcon(R.drawable.home_k2pro);
            }else if(dm.getVersion()==6){
                scm.setIcon(R.drawable.home_plc);
            }else{
                scm.setIcon(R.drawable.home_plug_generation3_icon);
            }
            // Takes the highest orderNo plus one, so the new shortcut sorts last.
            int orderNo = getShortcutCount(context);
            scm.setOrderNo(orderNo);
            scm.setTitle(dm.getName());
            // 保存入库
            saveShortcut(context, scm);
        }
    }
    public static void addShortcutByDeviceMac(Context context,String mac){
        DeviceModel dm=DeviceDao.getDeviceByMac(context, mac);
        if(dm!=null){
            // Same flow as addShortcutByDeviceid, but the device is found by MAC and a missing
            // device is skipped. This version does not set deviceTitle.
            int mCount = getShortcutCountByDeviceid(context, dm.getId());
            if(mCount==0){
                ShortCutModel scm = new ShortCutModel();
                scm.setRelatedid(dm.getId());
                // 初始设置
                scm.setIsOn(dm.getStatus());
                scm.setIsOnline(dm.getIsOnline());
                scm.setShortcutType("device");
                scm.setDeviceMac(mac);
                // 判断图标
                if (dm.getVersion() == 1) {
                    scm.setIcon(R.drawable.home_plug_online_icon);
                }else if(dm.getVersion()==2){
                    scm.setIcon(R.drawable.home_plug_generation2_icon);
                }else if(dm.getVersion()==5){
                    scm.setIcon(R.drawable.home_k2pro);
                }else if(dm.getVersion()==6){
                    scm.setIcon(R.drawable.home_plc);
                }else{
                    scm.setIcon(R.drawable.home_plug_generation3_icon);
                }
                int orderNo = getShortcutCount(context);
                scm.setOrderNo(orderNo);
                scm.setTitle(dm.getName());
                // 保存入库
                saveShortcut(context, scm);
            }
        }
    }
    
    /**
     * 只删除插件
     * @param deviceMac
     */
    public static void deletePluginByDeviceMac(Context context, String deviceMac){
		FinalDb finalDb = FinalDb.create(context, false);
		// pluginType != '' is not true when pluginType is NULL in SQL, so rows with a null
		// pluginType stay; only rows with a non-empty value are deleted.
		finalDb.deleteByWhere(ShortCutModel.class, "deviceMac = '" + escape(deviceMac) + "' and pluginType!=''");
    }
    
    /**
     * 更新快捷方式
     * @param mac
     */
    public static void updateShortcutByDeviceMac(Context context,
    		String mac, String deviceState, int isOnline) {
    	DeviceModel dm = DeviceDao.getDeviceByMac(context, mac);
        if (dm == null) {
            return;
        }
    	// A count of zero means create a new shortcut; otherwise the existing device shortcut is
    	// updated in place.
    	int m = getShortcutCountByDeviceid(context, dm.getId());
        if (m == 0) {
            // 创建
            ShortCutModel scm = new ShortCutModel();
            scm.setRelatedid(dm.getId());
            // For a new shortcut whose isOnline argument is 0, isOn is forced to "closed". The
            // stored isOnline flag itself still comes from the device row, not from the argument.
            if (isOnline == 0) {
                scm.setIsOn("closed");
            } else {
                scm.setIsOn(dm.getStatus());
            }
            scm.setDeviceMac(mac);
            scm.setIsOnline(dm.getIsOnline());
            scm.setShortcutType("device");
            // 判断图标
            if (dm.getVersion() == 1) {
                scm.setIcon(R.drawable.home_plug_online_icon);
            }else if(dm.getVersion()==2){
                scm.setIcon(R.drawable.home_plug_generation2_icon);
            }else if(dm.getVersion()==5){
                scm.setIcon(R.drawable.home_k2pro);
            }else if(dm.getVersion()==6){
                scm.setIcon(R.drawable.home_plc);
            }else{
                scm.setIcon(R.drawable.home_plug_generation3_icon);
            }
            int orderNo = getShortcutCount(context);
            scm.setOrderNo(orderNo);
            scm.setTitle(dm.getName());
            saveShortcut(context, scm);
        } else {
            // 更新
            ShortCutModel scm = getShortcutByDeviceid(context, dm.getId());
            // The update branch takes both the state and the online flag from the arguments
            // instead of the device row.
            scm.setIsOn(deviceState);
            scm.setIsOnline(isOnline);
            updateShortcut(context, scm);
        }
    }
    
    /**
     * 根据deviceid检索快捷方式数量
     * @param context
     * @param deviceid
     * @return
     */
    public static int getShortcutCountByDeviceid(Context context,int deviceid){
        FinalDb finalDb=FinalDb.create(context,false);
        // Counts 'device' shortcuts for the device id by loading the matching rows and taking the
        // list size.
        List<ShortCutModel> list=finalDb.findAllByWhere(ShortCutModel.class, "relatedid="+deviceid+" and shortcutType = 'device'");
        return list.size();
    }
    public static ShortCutModel getShortcutByDeviceid(Context context,int deviceid){
        FinalDb finalDb=FinalDb.create(context,false);
        List<ShortCutModel> list=finalDb.findAllByWhere(ShortCutModel.class, "relatedid="+deviceid+" and shortcutType = 'device'");
        if(list==null || list.size()==0){
            return null;
        }
        return list.get(0);
    }

    /**
     * 获取所有插座快捷方式
     * @param context
     * @return
     */
    public static List<ShortCutModel> getShortDeviceList(Context context){
        FinalDb finalDb=FinalDb.create(context,false);
        List<ShortCutModel> list=finalDb.findAllByWhere(ShortCutModel.class, "shortcutType = 'device'");
        return list;
    }

    public static List<ShortCutModel> getShortDeviceList(Context context, int isOnline){
        FinalDb finalDb=FinalDb.create(context,false);
        // Only online or only offline device shortcuts are returned, depending on the argument,
        // sorted by orderNo.
        List<ShortCutModel> list=finalDb.findAllByWhere(ShortCutModel.class, "shortcutType = 'device' and isOnline="+isOnline+" ORDER BY orderNo asc");
        return list;
    }

    public static List<ShortCutModel> getShortDeviceList(Context context, int isOnline, String pluginType){
        FinalDb finalDb=FinalDb.create(context,false);
        // This overload filters on pluginType and the online flag and ignores shortcutType, with
        // no ordering.
        List<ShortCutModel> list=finalDb.findAllByWhere(ShortCutModel.class, "pluginType = '"+escape(pluginType)+"' and isOnline="+isOnline);
        return list;
    }

    public static List<ShortCutModel> getShortRemoteControlList(Context context){
        FinalDb finalDb=FinalDb.create(context,false);
        // Matches any shortcutType that contains "RemoteControl" anywhere.
        List<ShortCutModel> list=finalDb.findAllByWhere(ShortCutModel.class, "shortcutType like '%RemoteControl%'");
        return list;
    }
    public static List<String> getShortList(Context context,String mac){
        FinalDb finalDb=FinalDb.create(context,false);
        List<String> list=new ArrayList<String>();
        // Returns one shortcutType string per matching module row, so for example a MAC with an
        // ir_module and a vd_module row gives those two strings.
        List<ShortCutModel> shortList=finalDb.findAllByWhere(ShortCutModel.class, 
        		"shortcutType in('rf_module','rt_module','ir_module','tp_module','vd_module','yg_module') and deviceMac='"+escape(mac)+"'");
        for(ShortCutModel model:shortList){
        	list.add(model.getShortcutType());
        }
        return list;
    }
    /**
     * 根据设备MAc查找快捷方式
     * @param context
     * @param mac
     * @return
     */
    public static List<ShortCutModel> getDevicetitleByDevicemac(Context context,String mac){
        FinalDb finalDb=FinalDb.create(context,false);
        return finalDb.findAllByWhere(ShortCutModel.class, "deviceMac='"+escape(mac)+"'");
    }
    
    /**
     * 根据Mac查找所有红外遥控器快捷方式
     * @param context
     * @param mac
     * @return
     */
    public static List<ShortCutModel> getRemoteListByDevicemac(Context context,String mac){
        FinalDb finalDb=FinalDb.create(context);
        // Collects the ids of remote controls bound to this MAC and joins them as "3,7," before
        // the trailing comma is cut off, giving "3,7".
        List<RemoteControlModel> rList=finalDb.findAllByWhere(RemoteControlModel.class, "mac='"+escape(mac)+"'");
        String idx="";
        if(rList!=null && rList.size()>0){
            for(RemoteControlModel rModel:rList){
                idx+=rModel.getId()+",";
            }
            idx=idx.substring(0, idx.length()-1);
        }
        // The joined id list goes into the IN clause without quotes because the ids are integers.
        return finalDb.findAllByWhere(ShortCutModel.class, "shortcutType like '%RemoteControl%' and relatedid in("+idx+")");
    }
    /**
     * 红外遥控快捷方式批量显示
     * @param context
     * @param idx
     */
    public static void showRemoteControl(Context context,String idx){
        // idx must be a comma-separated id list that ends with a comma, such as "4,9,", which is
        // trimmed to "4,9". An empty string skips the update entirely.
        if(!idx.equals("")){
            idx=idx.substring(0, idx.length()-1);
            FinalDb finalDb = FinalDb.create(context);
            // The table check runs before the raw SQL update, which names norvoro_shortcut
            // directly.
            finalDb.checkTableExist(ShortCutModel.class);
            // isOn 'on' marks the matching remote-control shortcuts as shown, matching the doc
            // comment.
            finalDb.exeSql("update norvoro_shortcut set isOn='on' where shortcutType like '%RemoteControl%' and relatedid in("+idx+")");
        }
    }

    /**
     * 红外遥控快捷方式批量隐藏
     * @param context
     * @param idx
     */
    public static void hideRemoteControl(Context context,String idx){
        if(!idx.equals("")){
            // Uses the same comma-terminated idx contract as showRemoteControl. Here isOn is set
            // to 'off', which hides the shortcuts.
            idx=idx.substring(0, idx.length()-1);
            FinalDb finalDb = FinalDb.create(context);
            finalDb.checkTableExist(ShortCutModel.class);
            finalDb.exeSql("update norvoro_shortcut set isOn='off' where shortcutType like '%RemoteControl%' and relatedid in("+idx+")");
        }
    }
    public static void hideRemoteControlAll(Context context){
    	FinalDb finalDb=FinalDb.create(context);
    	finalDb.checkTableExist(ShortCutModel.class);
        // Hides every remote-control shortcut without filtering by id.
        finalDb.exeSql("update norvoro_shortcut set isOn='off' where shortcutType like '%RemoteControl%'");
    }

    /**
     * 添加ikair快捷方式
     * @param context
     */
    public static void addIkairShortcut(Context context, String ikairid, String ikairtitle){
       
        ShortCutModel scm = new ShortCutModel();
        // relatedid 0 ties the row to no device, and the ikair id is stored in the deviceMac
        // field.
        scm.setRelatedid(0);
        // 初始设置
        scm.setIsOn("on");
        scm.setIsOnline(1);
        scm.setShortcutType("ikair");
        scm.setDeviceMac(ikairid);

        // 设置图标
        scm.setIcon(R.drawable.home_ikair_icon);
        // Places the ikair shortcut after all existing shortcuts, the same way device shortcuts
        // are placed.
        int orderNo = getShortcutCount(context);
        scm.setOrderNo(orderNo);
        scm.setTitle(ikairtitle);
        // 保存入库
        saveShortcut(context, scm);
    	
        
    }
}
