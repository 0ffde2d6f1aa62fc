package com.brilavel.smartknorns.activity;

/**
 * 录制歌华机顶盒遥控器的场景动作(按键名)。
 */
public class GhControlRecordActivity extends NamedKeyRecordActivity {
}
