/*
 * Lists six UART annotation rows; each RX row gathers UartDecoder's slot-0 indexes: data 0, start
 * 2, parity 4, parity error 6, stop 8, then bits 12 and warnings 10, with TX one higher.
 */
package oscilloscope.android.CmnLibrary.decoders2;

import java.util.ArrayList;

import oscilloscope.android.CmnLibrary.DecoderConfig;

final class UartRowList extends ArrayList<DecoderConfig> {
    private UartDecoder owner;

    UartRowList(UartDecoder decoder) {
        owner = decoder;
        add(new DecoderConfig(owner, "rx-data", "RX", new int[] {0,2,4,6,8}));
        add(new DecoderConfig(owner,"rx-data-bits", "RX bits", new int[] {12}));
        add(new DecoderConfig(owner,"rx-warnings", "RX warnings", new int[] {10}));
        add(new DecoderConfig(owner,"tx-data", "TX", new int[] {1,3,5,7,9}));
        add(new DecoderConfig(owner,"tx-data-bits", "TX bits", new int[] {13}));
        add(new DecoderConfig(owner,"tx-warnings", "TX warnings", new int[] {11}));
    }
}
