package de.melsatro.bookofshadows.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.melsatro.bookofshadows.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Local days are UTC days here: surefire runs the tests with TZ=UTC (see the pom). */
@RunWith(AppTestRunner.class)
public class MoonphaseCalculatorTest {

    @Test
    public void principalPhasesOnTheirDaysAndOtherDaysBetweenTheQuarters() {
        MoonphaseCalculator calc = new MoonphaseCalculator();
        calc.calc(2000, 1);
        StringBuilder principal = new StringBuilder();
        int quarter = 3; // last quarter on 1999-12-29
        for (int day = 1; day <= 31; day++) {
            int lunation = calc.lunations[day - 1];
            double phase = calc.phases[day - 1];
            if (lunation >= 0) {
                principal.append(day).append(':').append(lunation).append(' ');
                quarter = lunation;
            } else {
                assertTrue("day " + day + " phase " + phase, phase > quarter && phase < quarter + 1);
            }
        }
        // new moon 6th, full moon 21st (total lunar eclipse), quarters 14th and 28th
        assertEquals("6:0 14:1 21:2 28:3 ", principal.toString());
        assertEquals(-1, calc.lunations[31]);

        calc.calc(2024, 4);
        assertEquals(0, calc.lunations[7]); // total solar eclipse 2024-04-08
        calc.calc(2017, 8);
        assertEquals(0, calc.lunations[20]); // total solar eclipse 2017-08-21
        calc.calc(2022, 11);
        assertEquals(2, calc.lunations[7]); // total lunar eclipse 2022-11-08
    }
}
