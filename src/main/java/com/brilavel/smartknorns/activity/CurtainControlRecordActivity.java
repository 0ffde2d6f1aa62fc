package com.brilavel.smartknorns.activity;

/**
 * 录制窗帘遥控器的场景动作：学习按键的遥控器与万能遥控器一样录制(按键行、已学的码)。
 */
public class CurtainControlRecordActivity extends ShowMasterRCRecordActivity {
}
