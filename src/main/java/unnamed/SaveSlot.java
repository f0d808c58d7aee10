package unnamed;

import javax.microedition.rms.RecordStore;

/** 存档标签: 君主, 年, 月 | A save slot's label; name null = empty */
public final class SaveSlot {

    public String name;
    public short year;
    public byte month;

    /** 从存档的第三条记录读取标签 | reads the label from record 3 of "record<slot>" */
    public final void load(int slot) {
        name = null;
        try {
            RecordStore store = RecordStore.openRecordStore("record" + slot, false);
            byte[] data = store.getRecord(3);
            year = (short) ((data[1] << 7) | data[0]);
            month = data[2];
            name = new String(data, 3, data.length - 3, "UTF-8");
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
