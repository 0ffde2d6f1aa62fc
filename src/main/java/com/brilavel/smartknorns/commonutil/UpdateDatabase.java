/*
 * Brings the app's local SQLite schema, managed through afinal's FinalDb, in line with its entity
 * classes at startup, and records progress in SharedPreferences. initDatabase reads two markers
 * from the "initInfo" store: a "yes" flag for finished first setup and the version string last
 * saved from getVersion. A first run creates the model tables by querying each class and adds one
 * column. A later run whose stored version differs from the current one, or whose current version
 * is "38", adds any missing columns to the linkage, linkage detail, device and user tables. Each
 * ALTER is guarded by checkColumnExist, so repeated runs leave existing columns alone.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.DevicePluginModel;
import com.brilavel.smartknorns.database.model.LinkageDetailModel;
import com.brilavel.smartknorns.database.model.LinkageModel;
import com.brilavel.smartknorns.database.model.MasterRemoteControlPannelModel;
import com.brilavel.smartknorns.database.model.SceneDetailModel;
import com.brilavel.smartknorns.database.model.SceneRecordModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.database.model.UserModel;

import net.tsz.afinal.FinalDb;

/**
 * Holds no state of its own; every decision comes from the SharedPreferences values and the live
 * database.
 */
public class UpdateDatabase {

	//得到SharedPreferences中存放的版本号，如没有，则为第一次启动软件，需要更新数据库表结构
	//如果SharedPreferences中的版本号和获取到的当前程序版本号不同，表明软件已更新
	//更新数据库表结构  同步当前的数据库字段与实体表中的字段，最后更新SharedPreferences中存放的版本号

   public static void initDatabase(Context context){
        // Both values are compared by calling equals on them below, so they must come back
        // non-null for the checks to run.
        String isDataInit = LocalInfoUtil.getValueFromSP(context, "initInfo", "isDataInit");
        String swversion = LocalInfoUtil.getValueFromSP(context, "initInfo", "version");

        boolean flag = false;
        // Runs on every call, before either branch. In afinal, findAll on an entity class creates
        // its table when it is missing, so norvoro_device exists before its columns are checked
        // and altered.
        final FinalDb db = FinalDb.create(context);
        db.findAll(DeviceModel.class);
        flag = db.checkColumnExist("norvoro_device", "shareFlag");
        if(!flag){  //如果表示不存在
            db.exeSql("ALTER TABLE norvoro_device ADD COLUMN shareFlag VARCHAR;");
        }

        if(!isDataInit.equals("yes"))
        {
            // The current version is saved before the tables are built, so a later launch with the
            // same version skips the upgrade branch below unless that version is "38".
            LocalInfoUtil.saveValue(context, "initInfo", "version",getVersion(context));
            FinalDb finalDb=FinalDb.create(context);
            // SceneRecordModel is queried first so its table exists before buttonEname is checked.
            // The results of the other findAll calls are discarded; the calls are made so that
            // those tables get created.
            finalDb.findAll(SceneRecordModel.class);

            flag = finalDb.checkColumnExist("norvoro_scene_record", "buttonEname");
            if(!flag){  //如果表示不存在
                finalDb.exeSql("ALTER TABLE norvoro_scene_record ADD COLUMN buttonEname BLOB;");
            }

            finalDb.findAll(ShortCutModel.class);
            finalDb.findAll(DeviceModel.class);
            finalDb.findAll(DevicePluginModel.class);
            finalDb.findAll(MasterRemoteControlPannelModel.class);
            finalDb.findAll(LinkageModel.class);
            finalDb.findAll(LinkageDetailModel.class);



            // Setup is marked done only after every step above succeeds, so an exception earlier
            // leaves the flag unset and the first-run steps repeat on the next launch.
            LocalInfoUtil.saveValue(context, "initInfo", "isDataInit","yes");
        }else{
            // Example: stored "37" and current "38" enters the branch. Stored "38" and current
            // "38" also enters, because of the "38" check. Stored "39" and current "39" skips it.
            if(!swversion.equals(getVersion(context)) || "38".equals(getVersion(context))){  //如果版本不一致，说明软件已更新
                LocalInfoUtil.saveValue(context, "initInfo", "version", getVersion(context));
                FinalDb finalDb=FinalDb.create(context);
                // Every listed model table is queried before any column check, so each table
                // exists before it is altered. UserModel is queried on its own, just before its
                // column check.
                finalDb.findAll(ShortCutModel.class);
                finalDb.findAll(DeviceModel.class);
                finalDb.findAll(DevicePluginModel.class);
                finalDb.findAll(MasterRemoteControlPannelModel.class);
                finalDb.findAll(SceneDetailModel.class);
                finalDb.findAll(LinkageModel.class);
                finalDb.findAll(LinkageDetailModel.class);

                // Each block below follows the same pattern: it checks the column in the live
                // table and adds it as VARCHAR only when absent. A new column needs its table's
                // findAll to have run before its block.
                flag = finalDb.checkColumnExist("norvoro_linkagedetail", "isPoint");
                if(!flag){  //如果表示不存在
                    finalDb.exeSql("ALTER TABLE norvoro_linkagedetail ADD COLUMN isPoint VARCHAR;");
                }

                flag = finalDb.checkColumnExist("norvoro_linkagedetail", "magnetometer1");
                if(!flag){  //如果表示不存在
                    finalDb.exeSql("ALTER TABLE norvoro_linkagedetail ADD COLUMN magnetometer1 VARCHAR;");
                }

                flag = finalDb.checkColumnExist("norvoro_linkagedetail", "magnetometer2");
                if(!flag){  //如果表示不存在
                    finalDb.exeSql("ALTER TABLE norvoro_linkagedetail ADD COLUMN magnetometer2 VARCHAR;");
                }

                flag = finalDb.checkColumnExist("norvoro_linkagedetail", "doorBell1");
                if(!flag){  //如果表示不存在
                    finalDb.exeSql("ALTER TABLE norvoro_linkagedetail ADD COLUMN doorBell1 VARCHAR;");
                }

                flag = finalDb.checkColumnExist("norvoro_linkagedetail", "doorBell2");
                if(!flag){  //如果表示不存在
                    finalDb.exeSql("ALTER TABLE norvoro_linkagedetail ADD COLUMN doorBell2 VARCHAR;");
                }

                flag = finalDb.checkColumnExist("norvoro_linkagedetail", "doorBell3");
                if(!flag){  //如果表示不存在
                    finalDb.exeSql("ALTER TABLE norvoro_linkagedetail ADD COLUMN doorBell3 VARCHAR;");
                }

                flag = finalDb.checkColumnExist("norvoro_linkagedetail", "deviceState1");
                if(!flag){  //如果表示不存在
                    finalDb.exeSql("ALTER TABLE norvoro_linkagedetail ADD COLUMN deviceState1 VARCHAR;");
                }

                flag = finalDb.checkColumnExist("norvoro_linkagedetail", "deviceState2");
                if(!flag){  //如果表示不存在
                    finalDb.exeSql("ALTER TABLE norvoro_linkagedetail ADD COLUMN deviceState2 VARCHAR;");
                }

                flag = finalDb.checkColumnExist("norvoro_linkage", "isDo");
                if(!flag){  //如果表示不存在
                    finalDb.exeSql("ALTER TABLE norvoro_linkage ADD COLUMN isDo VARCHAR;");
                }

                flag = finalDb.checkColumnExist("norvoro_linkage", "hasDoorbell");
                if(!flag){  //如果表示不存在
                    finalDb.exeSql("ALTER TABLE norvoro_linkage ADD COLUMN hasDoorbell VARCHAR;");
                }

                flag = finalDb.checkColumnExist("norvoro_linkage", "hasMagnetometer");
                if(!flag){  //如果表示不存在
                    finalDb.exeSql("ALTER TABLE norvoro_linkage ADD COLUMN hasMagnetometer VARCHAR;");
                }

                flag = finalDb.checkColumnExist("norvoro_linkage", "hasDeviceState");
                if(!flag){  //如果表示不存在
                    finalDb.exeSql("ALTER TABLE norvoro_linkage ADD COLUMN hasDeviceState VARCHAR;");
                }

                flag = finalDb.checkColumnExist("norvoro_linkage", "needPush");
                if(!flag){  //如果表示不存在
                    finalDb.exeSql("ALTER TABLE norvoro_linkage ADD COLUMN needPush VARCHAR;");
                }

                flag = finalDb.checkColumnExist("norvoro_device", "lightStatus");
                if(!flag){  //如果表示不存在
                    finalDb.exeSql("ALTER TABLE norvoro_device ADD COLUMN lightStatus VARCHAR;");
                }

                flag = finalDb.checkColumnExist("norvoro_device", "isAuth");
                if(!flag){  //如果表示不存在
                    finalDb.exeSql("ALTER TABLE norvoro_device ADD COLUMN isAuth VARCHAR;");
                }

                flag = finalDb.checkColumnExist("norvoro_device", "shareFlag");
                if(!flag){  //如果表示不存在
                    finalDb.exeSql("ALTER TABLE norvoro_device ADD COLUMN shareFlag VARCHAR;");
                }

                // UserModel's table is created here, right before the mobilenum column is checked.
                finalDb.findAll(UserModel.class);
                flag = finalDb.checkColumnExist("norvoro_user", "mobilenum");
                if(!flag){  //如果表示不存在
                    finalDb.exeSql("ALTER TABLE norvoro_user ADD COLUMN mobilenum VARCHAR;");
                }

                LocalInfoUtil.saveValue(context, "initInfo", "isDataInit","yes");
            }
        }




        // A one-time step that is independent of the database work. Once "x" in "initInfo" is
        // "yes", this block never runs again.
        String isabout= LocalInfoUtil.getValueFromSP(context, "initInfo", "x");
        if(!isabout.equals("yes")){
            LocalInfoUtil.saveValue(context, "initInfo", "x","yes");
            // Writes boolean true under key "x" into its own private preferences file named "x".
            // commit writes synchronously and returns whether it succeeded, a result that is not
            // used here.
            SharedPreferences tonghua_item = context.getSharedPreferences("x",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = tonghua_item.edit();
            editor.putBoolean("x", true);
            editor.commit(); //提交修改

        }

    }

    /**
     * @Description: 获取当前软件的版本号
     */
    public static String getVersion(Context context) {
        // Starts as null, so if the package lookup throws, the stack trace is printed and null is
        // returned instead of a version string.
        String versionCode = null;
        try {
            PackageManager pm = context.getPackageManager();
            // Looks up this app's own package. Flags 0 asks for no optional sections of
            // PackageInfo.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // The versionCode as a string, for example 38 gives "38".
            // It is what the "38" check and the stored "version" compare against.
            versionCode = "" + pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
