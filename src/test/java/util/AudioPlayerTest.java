/*
 * Plain JUnit tests of AudioPlayer's arithmetic helpers, with no Android runtime: progress as a
 * whole percent, time as minutes and padded seconds, and a percent converted back into a position.
 */
package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioPlayerTest {
    private final AudioPlayer player = new AudioPlayer();

    @Test
    public void progressIsPercentOfTotalAndZeroWithoutTotal() {
        assertEquals(0, player.calculateProgress(0, 2000));
        // 750 of 2000 is 37.5%, which is truncated to 37.
        assertEquals(37, player.calculateProgress(750, 2000));
        assertEquals(100, player.calculateProgress(2000, 2000));
        // A total of zero gives 0 instead of dividing by zero.
        assertEquals(0, player.calculateProgress(500, 0));
        // Values beyond int range still give 50, so the division stays exact.
        assertEquals(50, player.calculateProgress(1_800_000_000L, 3_600_000_000L));
    }

    @Test
    public void timeIsMinutesAndPaddedSeconds() {
        // 999 ms is truncated to 0 seconds.
        assertEquals("0:00", player.formatTime(999));
        assertEquals("1:05", player.formatTime(65_000));
        // 3,661,000 ms is 61 minutes and 1 second; minutes are not split into hours.
        assertEquals("61:01", player.formatTime(3_661_000));
    }

    @Test
    public void positionIsProgressShareOfTotal() {
        assertEquals(0, player.toPosition(0, 2000));
        // 75% of 2000 ms is 1500.
        assertEquals(1500, player.toPosition(75, 2000));
        assertEquals(2000, player.toPosition(100, 2000));
        // Stays exact even though 100 × 2,000,000,000 is beyond int range.
        assertEquals(2_000_000_000, player.toPosition(100, 2_000_000_000));
    }
}
