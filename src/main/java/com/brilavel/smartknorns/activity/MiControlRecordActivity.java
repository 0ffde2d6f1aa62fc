package com.brilavel.smartknorns.activity;

/**
 * 录制小米盒子遥控器的场景动作(按键名)。
 */
public class MiControlRecordActivity extends NamedKeyRecordActivity {
}
