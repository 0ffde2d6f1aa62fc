package com.brilavel.smartknorns.activity;

/**
 * 录制苹果电视遥控器的场景动作(按键名)。
 */
public class AppleTvControlRecordActivity extends NamedKeyRecordActivity {
}
