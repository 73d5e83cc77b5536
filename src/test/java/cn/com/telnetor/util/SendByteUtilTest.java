package cn.com.telnetor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import cn.com.telnetor.AppTestBase;

import org.junit.Test;

/** The timer frames the timer screens send (37, 39) and the replies they list from (5, 7). */
public class SendByteUtilTest extends AppTestBase {

    @Test
    public void frame37CarriesOneJobRecordInFrameOrder() {
        // the arguments in the order AddTimingActivity and DeviceJobAdapter pass them:
        // id, repeat, hour, minute, music, r, g, b, ledm, flag, v, opt, opttime
        byte[] pump = SendByteUtil.getSetTiming(7, 0x0A, 21, 45, 3, 224, 32, 16, 0, 2, 4, 12, 300, "139");
        assertArrayEquals(new byte[] {37, 1, 7, 0x0A, 21, 45, 3, 0, (byte) 224, 32, 16, 0, 12, 4, 1, 44, 2}, pump);
        // the plant sensor's frame has no run time: 15 bytes, the flag last
        byte[] sensor = SendByteUtil.getSetTiming(7, 0x0A, 21, 45, 3, 224, 32, 16, 0, 2, 4, 12, 300, "1");
        assertArrayEquals(new byte[] {37, 1, 7, 0x0A, 21, 45, 3, 0, (byte) 224, 32, 16, 0, 12, 4, 2}, sensor);
        // deleting sends the id with everything else 0
        assertArrayEquals(new byte[] {37, 1, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                SendByteUtil.getSetTiming(9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "2"));
    }

    @Test
    public void frame39CarriesOneIntervalTask() {
        // id, channel, days, hours, minutes, seconds, run time, flag
        assertArrayEquals(new byte[] {39, 1, 2, 2, 3, 4, 5, 6, 0x0E, 0x10, 1, 0, 0, 0, 0},
                SendByteUtil.getSetTimingMode2(2, 2, 3, 4, 5, 6, 3600, 1));
    }

    @Test
    public void replies5And7AreKeptWholeForTheLists() {
        DbManager.Device d = new DbManager.Device();
        byte[] jobs = {5, 1, 7, 0x0A, 21, 45, 3, 0, (byte) 224, 32, 16, 0, 12, 4, 1, 44, 2};
        byte[] tasks = {7, 1, 2, 2, 3, 4, 5, 6, 0x0E, 0x10, 1, 0, 0, 0, 0};
        SendByteUtil.notifyBytes(d, jobs);
        SendByteUtil.notifyBytes(d, tasks);
        assertSame(jobs, d.mJobs);
        assertSame(tasks, d.mJobs2);
    }
}
