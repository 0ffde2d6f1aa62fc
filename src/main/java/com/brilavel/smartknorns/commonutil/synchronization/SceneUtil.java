package com.brilavel.smartknorns.commonutil.synchronization;

import android.content.Context;

import com.brilavel.smartknorns.commonutil.Base64Util;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 云端同步的图片和场景数据
 */
public class SceneUtil {

	/**
	 * 保存云端下发的头像：imageData为Base64的图片，imageType为扩展名；
	 * 文件路径记在userface/faceimage
	 */
	public static void saveImage(Context context, String imageData, String imageType) throws Exception {
		File file = new File(context.getFilesDir(), "userface." + imageType);
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(Base64Util.decode(imageData));
		} finally {
			out.close();
		}
		LocalInfoUtil.saveValue(context, "userface", "faceimage", file.getPath());
	}
}
