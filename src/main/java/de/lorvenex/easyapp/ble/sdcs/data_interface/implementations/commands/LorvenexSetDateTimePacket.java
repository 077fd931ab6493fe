package de.lorvenex.easyapp.ble.sdcs.data_interface.implementations.commands;

import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommand;
import de.lorvenex.easyapp.ble.sdcs.data_interface.SDCSCommandPacket;
import de.lorvenex.easyapp.utils.Helper;

import java.util.Calendar;

public class LorvenexSetDateTimePacket extends SDCSCommandPacket {

    public LorvenexSetDateTimePacket() {
        super(SDCSCommand.SET_DATE_TIME);

        //------------------------------------------------------------------------------------------
        // Packet content:
        // yy yy mm dd hh mm ss
        //
        // yyyy = year
        // mm = month 1 - 12
        // dd = day 1 - 31
        // hh = hour 0 - 23
        // mm = min 0 - 59
        // ss = sec 0 - 59
        //
        // All values as BCD encoded numbers
        //------------------------------------------------------------------------------------------

        Calendar now = Calendar.getInstance();

        // The year is split into century and year-in-century so each part fits one BCD byte, e.g.
        // 2024 gives 20 then 24.
        packet.put(Helper.bytetoBCD((byte)(now.get(Calendar.YEAR)/100)));
        packet.put(Helper.bytetoBCD((byte)(now.get(Calendar.YEAR)%100)));

        // Calendar months start at zero, so one is added to reach the 1 to 12 range.
        packet.put(Helper.bytetoBCD((byte)(now.get(Calendar.MONTH) + 1)));
        packet.put(Helper.bytetoBCD((byte)now.get(Calendar.DATE)));

        packet.put(Helper.bytetoBCD((byte)now.get(Calendar.HOUR_OF_DAY)));
        packet.put(Helper.bytetoBCD((byte)now.get(Calendar.MINUTE)));
        packet.put(Helper.bytetoBCD((byte)now.get(Calendar.SECOND)));
    }
}
