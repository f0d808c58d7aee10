package unnamed;

import javax.microedition.rms.RecordStore;

/** 游戏设置, 保存在手机中 | The options, kept in a RecordStore between runs */
public final class Settings {

    public boolean soundOn = true;
    /** 震动 (选项的第二行) | vibration, the options' second row */
    public boolean vibrateOn = true;
    /** 战斗速度 0..4 */
    public byte speed = 2;

    /** 读取设置 | reads the stored options, if any */
    public final void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                soundOn = data[0] == 1;
                speed = data[1];
                vibrateOn = data[2] == 1;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.toString() + " settings");
        }
    }

    /** 保存设置 | stores the sound switch, the speed and vibration; the music follows the sound switch */
    public final void saveSettings(byte speed) {
        this.speed = speed;
        GameData.music.active = soundOn;
        try {
            RecordStore.deleteRecordStore("settings");
        } catch (Exception e) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            byte[] data = new byte[] { (byte) (soundOn ? 1 : 0), speed, (byte) (vibrateOn ? 1 : 0) };
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.toString() + " settings");
        }
    }
}
