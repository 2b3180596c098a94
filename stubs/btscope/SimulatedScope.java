package btscope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Bluetooth scope device (BTSCOPE), which cannot be had here: a small simulated
 * two-channel scope on the two ends of a serial link (for the tests, Robolectric's Bluetooth
 * socket streams). It reads the host's 4-byte commands (0x6A, register, a, b) and answers as the
 * app's protocol has it: stop acknowledgement, the last frame marked done on a hold, firmware
 * version and device type, calibration blocks under CRC-8 (polynomial 0x07), battery, the boot
 * loader's acknowledgements, and data frames of its own signals (a sine on channel 1, a triangle
 * on channel 2) computed for the time base, ranges, zero offsets and trigger level, slope, source
 * and mode it has been sent, or in X-Y mode channel 1 against channel 2 as one trace.
 */
public final class SimulatedScope extends Thread {
    /** Channel 1: sine; channel 2: triangle. */
    public static final double SINE_HZ = 200, SINE_VOLTS = 0.3, TRIANGLE_HZ = 400, TRIANGLE_VOLTS = 0.15;
    private static final double[] VOLTS_PER_UNIT = { 0.004, 0.008, 0.02, 0.04, 0.08, 0.2, 0.4 };
    private static final int SAMPLES = 2048;
    // calibration constants: offset, target, range low, range high (the same for both channels)
    private static final int OFFSET = 362, TARGET = 50, RANGE_LOW = 2700, RANGE_HIGH = 18600;

    private final InputStream commands;
    private final OutputStream replies;
    public final int version = 3;
    public final int type = 1;
    /** Battery voltage, reported as the app's battery byte. */
    public volatile double batteryVolts = 3.95;
    /** Firmware and calibration bytes received by the boot loader. */
    public final java.io.ByteArrayOutputStream flashed = new java.io.ByteArrayOutputStream();
    /** Calibration blocks read so far. */
    public volatile int calibrationReads;
    private volatile boolean running = true;
    private boolean stopped = true, boot, armed = true, xy;
    private final byte[] registers = new byte[2];
    private final int[] zeroCode = { 100, 100 };
    private int lowWord, ticks = 4096, level = 128, code = 8, pre = 1024;
    private double clock;
    /** The last whole frame sent since the sweep was armed, for the answer to a hold. */
    private byte[] last;
    private long nextFrame;

    public SimulatedScope(InputStream commands, OutputStream replies) {
        super("SimulatedScope");
        this.commands = commands;
        this.replies = replies;
        setDaemon(true);
    }

    public void shutdown() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        byte[] c = new byte[4];
        int have = 0;
        try {
            while (running) {
                while (commands.available() > 0) {
                    c[have++] = (byte) commands.read();
                    if (have == 4) {
                        have = 0;
                        command(c);
                    }
                }
                if (!stopped && !boot && System.currentTimeMillis() >= nextFrame) {
                    nextFrame = System.currentTimeMillis() + 50;
                    frame();
                }
                sleepQuietly();
            }
        } catch (IOException e) {
            // link closed
        }
    }

    private void send(byte[] data) throws IOException {
        replies.write(data);
        replies.flush();
    }

    private void command(byte[] c) throws IOException {
        if (c[0] != 0x6A)
            return;
        int a = c[2] & 0xFF, b = c[3] & 0xFF, word = a << 8 | b;
        switch (c[1]) {
        case 2:
        case 3:
            zeroCode[c[1] - 2] = (short) word;
            break;
        case 4:
            if ((c[3] & 0x80) != 0 && (registers[1] & 0x80) == 0 && armed && last != null) {
                last[1] |= 0x02; // the hold ends the sweep: its frame again, marked done
                send(last);
                last = null;
            }
            registers[0] = c[2];
            registers[1] = c[3];
            break;
        case 6:
            lowWord = word;
            break;
        case 5:
            ticks = word << 16 | lowWord;
            break;
        case 8:
            level = a;
            code = Math.max(1, b);
            break;
        case 10:
            pre = Math.min(SAMPLES - 1, word);
            break;
        case 0x18: // X-Y display
            xy = a != 0;
            break;
        case 0x0B: // stop
            stopped = true;
            send(new byte[] { -1, 0x11, 0, 0 });
            break;
        case 0x0C: // start, re-arm
            stopped = false;
            armed = true;
            last = null;
            break;
        case 0x0D: { // battery
            int b1 = (int) Math.round((batteryVolts / 0.004148 - 625) / 2);
            send(new byte[] { -1, 0x14, 1, (byte) Math.max(1, Math.min(255, b1)) });
            break;
        }
        case 0x0E: { // version and type
            byte[] r = new byte[18];
            r[0] = -1;
            r[1] = 0x12;
            r[2] = (byte) version;
            r[3] = (byte) type;
            send(r);
            break;
        }
        case 0x0F: { // serial number
            byte[] r = block();
            byte[] serial = "SIM00001".getBytes("US-ASCII");
            System.arraycopy(serial, 0, r, 2, serial.length);
            send(r);
            break;
        }
        case 0x14: // calibration block b: 16 bytes of a 32-byte channel record
            calibrationReads++;
            byte[] r = block();
            System.arraycopy(calibration(b / 2), (b % 2) * 16, r, 2, 16);
            send(r);
            break;
        case 0x12: // boot loader
            boot = true;
            send(new byte[] { 6, 0 });
            break;
        case 0x13:
        case 0x16: { // a block: a bytes follow
            byte[] data = new byte[a];
            for (int i = 0; i < a; i++) {
                int v;
                while ((v = commands.available() > 0 ? commands.read() : -1) < 0)
                    sleepQuietly();
                data[i] = (byte) v;
            }
            flashed.write(data);
            send(boot ? new byte[] { 6, 0 } : new byte[] { -1, (byte) 0x81 });
            break;
        }
        case 0x17: // leave the boot loader
            send(new byte[] { 6, 0 });
            boot = false;
            break;
        default:
            break;
        }
    }

    private static void sleepQuietly() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            // shutdown() clears running
        }
    }

    private static byte[] block() {
        byte[] r = new byte[18];
        r[0] = -1;
        r[1] = 0x1A;
        return r;
    }

    /** A channel's 32-byte calibration record: words low byte first, CRC-8 in the last byte. */
    static byte[] calibration(int channel) { // the same for every channel
        byte[] d = new byte[32];
        int[] words = { OFFSET, TARGET, RANGE_LOW, RANGE_HIGH };
        for (int i = 0; i < 4; i++) {
            d[2 * i] = (byte) words[i];
            d[2 * i + 1] = (byte) (words[i] >> 8);
        }
        for (int i = 8; i < 15; i++)
            d[i] = (byte) -45; // per-range offsets
        d[15] = (byte) channel; // scale trim
        for (int i = 16; i < 30; i += 2) {
            d[i] = (byte) 30000; // per-range gains of 1 (30000)
            d[i + 1] = (byte) (30000 >> 8);
        }
        d[31] = (byte) crc(d, 31);
        return d;
    }

    static int crc(byte[] d, int n) {
        int crc = 0xFF;
        for (int i = 0; i < n; i++) {
            crc ^= d[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xFF : crc << 1 & 0xFF;
        }
        return crc;
    }

    private static int range(int bits) {
        return bits > 4 ? bits - 1 : Math.min(bits, 3);
    }

    /** The zero level, in units from the bottom, that a calibrated offset code stands for. */
    private int zero(int channel, int range) {
        double low = RANGE_LOW / 100.0, slope = (TARGET - OFFSET) / (RANGE_HIGH / 100.0 - low);
        double position = 200 - low - (zeroCode[channel] - OFFSET - (-45) * slope + 2) / slope;
        return (int) Math.round(200 - position);
    }

    private double signal(int channel, double t) {
        if (channel == 0)
            return SINE_VOLTS * Math.sin(2 * Math.PI * SINE_HZ * t);
        double p = (t * TRIANGLE_HZ) % 1;
        return TRIANGLE_VOLTS * (p < 0.5 ? 4 * p - 1 : 3 - 4 * p);
    }

    private void frame() throws IOException {
        boolean falling = (registers[0] & 1) != 0, auto = (registers[0] & 2) != 0, single = (registers[0] & 4) != 0;
        boolean roll = (registers[1] & 0x40) != 0, hold = (registers[1] & 0x80) != 0;
        if (hold || !armed)
            return;
        int[] ranges = { range((registers[1] >> 3) & 7), range(registers[1] & 7) };
        double secondsPerPoint = ticks * (roll ? 1 : 8) / 5e7;
        double dt = secondsPerPoint * 250 / SAMPLES;
        int source = (registers[0] & 8) != 0 ? 1 : 0;
        double threshold = (level - 53) * VOLTS_PER_UNIT[ranges[source]] / 10;
        if (roll) {
            // a chunk of 256 points, each a pair, both channels
            byte[] f = new byte[4 + 2 * 2 * 256];
            f[0] = -1;
            f[3] = 0x21;
            for (int p = 0; p < 256; p++, clock += 8 * dt)
                for (int ch = 0; ch < 2; ch++)
                    f[4 + (p * 2 + ch) * 2] = f[5 + (p * 2 + ch) * 2] = sample(ch, clock, ranges);
            send(f);
            last = null;
            return;
        }
        // look for the trigger in the next stretch of signal, as the sampling runs on
        double start = clock;
        boolean triggered = false;
        for (int k = 1; k < 20 * SAMPLES; k++) {
            double before = signal(source, clock + (k - 1) * dt), now = signal(source, clock + k * dt);
            if (falling ? before > threshold && now <= threshold : before < threshold && now >= threshold) {
                start = clock + (k - pre) * dt;
                triggered = true;
                break;
            }
        }
        if (!triggered && !auto) {
            clock += SAMPLES * dt;
            return; // normal and single wait for a trigger
        }
        byte[] f = new byte[4 + 2 * 2 * 1024];
        f[0] = -1;
        f[1] = (byte) ((single ? 0x03 : 0x01) | (xy ? 0x08 : 0));
        f[2] = (byte) (triggered ? 1 : 0);
        f[3] = (byte) (xy ? 0x11 : 0x20); // X-Y: one trace of (channel 1, channel 2) pairs
        for (int s = 0; s < SAMPLES; s++)
            for (int ch = 0; ch < 2; ch++)
                f[4 + s * 2 + ch] = sample(ch, start + s * dt, ranges);
        clock = start + SAMPLES * dt;
        send(f);
        last = f;
        if (single && triggered)
            armed = false;
    }

    private byte sample(int ch, double t, int[] ranges) {
        int units = (int) Math.round(signal(ch, t) * 10 / VOLTS_PER_UNIT[ranges[ch]]);
        return (byte) Math.max(0, Math.min(255, units + zero(ch, ranges[ch]) + 53));
    }
}
