/*
 * Carries the arguments for one encoded message send and, when the thread runs, passes them all to
 * sendEncodeMessage on the XMPPUtil instance for the stored Context, so the send runs off the
 * caller's thread. The constructor only stores references, and nothing is sent until start is
 * called. Any exception from the send is printed and ends the thread.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.os.Handler;

import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.database.model.DeviceModel;

public class Smart2Thread extends Thread {

    private String userJID;
    private String cmd;
    private Context context;
    private String phoneMac;
    private Handler handler;
    private DeviceModel deviceModel;
    private String plugName;
    private MinaHandler minaHandler;

    public Smart2Thread(String cmd, String userJID, Context context, String phoneMac, Handler handler, DeviceModel
            deviceModel, String plugName, MinaHandler mhan){
        this.userJID=userJID;
        this.cmd=cmd;
        this.context=context;
        this.phoneMac=phoneMac;
        this.handler=handler;
        this.deviceModel=deviceModel;
        this.plugName=plugName;
        this.minaHandler = mhan;

    }

    @Override
    public void run() {
        try {
            XMPPUtil.getInstance(context).sendEncodeMessage(userJID, cmd, context, handler, phoneMac, deviceModel, plugName, minaHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
