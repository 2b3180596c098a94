/*
 * Holds process-wide trigger settings, created lazily by getInstance, as bits of one flags byte.
 * The string setters write these bits through applyFlags and the getters read them back: bit 1 is
 * the slope, bits 2, 4 and 64 the sweep mode, bit 8 the channel, and bits 16 and 32 the coupling
 * of two inputs. Each applyFlags call raises dirty and only markClean lowers it, so a consumer can
 * poll isDirty, apply the flags, then call markClean.
 */
package oscilloscope.android.CmnLibrary;

public final class TriggerConfig {
    private static TriggerConfig instance;
    private String label = "";
    private boolean useCh3 = false;
    public byte flags = 0;
    private boolean dirty = true;

    public static TriggerConfig getInstance() {
        if (instance == null) {
            instance = new TriggerConfig();
        }
        return instance;
    }

    private void applyFlags(byte mask) {
        switch (mask) {
            // Negative masks are the complement of one bit (-2 is ~1, -17 is ~16), so ANDing with
            // them clears that bit.
            case -33:
            case -17:
            case -9:
            case -2:
                this.useCh3 = false;
                this.flags = (byte) (this.flags & mask);
                break;
            case 2:
            case 4:
            case 64:
                // -71 is ~70, so bits 2, 4 and 64 are cleared before one is set, and at most one
                // sweep bit is ever on.
                this.flags = (byte) ((this.flags & (-71)) | mask);
                this.useCh3 = false;
                break;
            case 1:
            case 8:
            case 16:
            case 32:
                this.useCh3 = false;
                this.flags = (byte) (this.flags | mask);
                break;
            default:
                break;
        }
        this.dirty = true;
    }

    public final void setSlope(String slope) {
        applyFlags(slope.equals("Raise") ? (byte) -2 : (byte) 1);
    }

    public final void setOption(int option, String display_text) {
        switch (option) {
            case 0:
                // The text "AC" clears the coupling bit and any other text sets it; getCoupling
                // reports a set bit as "DC".
                applyFlags(display_text.equals("AC") ? (byte) -17 : (byte) 16);
                return;
            case 1:
                applyFlags(display_text.equals("AC") ? (byte) -33 : (byte) 32);
                return;
            case 2:
                this.label = display_text;
                return;
            default:
                return;
        }
    }

    public final String getSlope() {
        return (this.flags & 1) != 0 ? "Fall" : "Raise";
    }

    public final String getCoupling(int sel) {
        int bit = 16;
        switch (sel) {
            case 1:
                bit = 32;
                break;
            case 2:
                return this.label;
            default:
                break;
        }
        return (this.flags & bit) != 0 ? "DC" : "AC";
    }

    public final void setSweep(String mode) {
        if (mode.equals("Single")) {
            applyFlags((byte) 4);
        } else if (mode.equals("Normal")) {
            applyFlags((byte) 64);
        } else if (mode.equals("Auto")) {
            applyFlags((byte) 2);
        }
    }

    public final String getSweep() {
        // Normal takes priority over Auto; with neither bit set, Single is reported even if bit 4
        // is clear, as with the initial flags of 0.
        return (this.flags & 64) != 0 ? "Normal" : (this.flags & 2) != 0 ? "Auto" : "Single";
    }

    public final void setChannel(String channel) {
        if (channel.equals("CH1")) {
            applyFlags((byte) -9);
        } else if (channel.equals("CH2")) {
            applyFlags((byte) 8);
        } else if (channel.equals("CH3")) {
            // This branch leaves flags and dirty untouched, and every case in applyFlags clears
            // useCh3, so a later slope, coupling or sweep change makes getChannel report CH1 or
            // CH2 again.
            this.useCh3 = true;
        }
    }

    public final String getChannel() {
        return this.useCh3 ? "CH3" : (this.flags & 8) != 0 ? "CH2" : "CH1";
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    public final boolean isNormal() {
        return (this.flags & 64) != 0;
    }

    public final boolean isAuto() {
        return (this.flags & 2) != 0;
    }

    public final boolean isSingle() {
        return (this.flags & 4) != 0;
    }

    public final void markClean() {
        this.dirty = false;
    }
}
