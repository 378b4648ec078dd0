package com.valdavik.engage;

/**
 * Set of functions and constants to convert between different units.
 *
 */
public class UnitConversions
{
    /**
     * Apply the offset before the factor: 212 F gives (212 - 32) * 5/9 = 100 C.
     */
    public static final double F_TO_C = 5.0 / 9.0; // Conversion from Farenheit to Celcius
    public static final double F_TO_C_OFFSET = -32.0; // Adjust F by this offset before multiplying
    /**
     * Apply the factor before the offset: 100 C gives 100 * 9/5 + 32 = 212 F.
     */
    public static final double C_TO_F = 9.0 / 5.0; // Conversion from Celcius to Farenheit
    public static final double C_TO_F_OFFSET = 32.0; // offset after conversion
    public static final double C_TO_K_OFFSET = 273.15; // Conversion from Celcius to Kelvin
    public static final double K_TO_C_OFFSET = -273.15; // Conversion from Kelvin to Celcius

    public static final double M_TO_KM = 0.001d; // Conversion from meters to kilometers.
    public static final double KM_TO_MI = 0.621371192d; // Conversion from kilometers to miles.
    /**
     * Equals M_TO_KM * KM_TO_MI, so 1000 m gives about 0.621 mi.
     */
    public static final double M_TO_MI = 0.000621371192d; // Conversion from meters to miles.
    public static final double MI_TO_KM = 1.6093440006146922d; // Conversion from miles to kilometers
    public static final double M_TO_FT = 3.28083989376d; // Conversion from meters to feet.
    public static final double MI_TO_FT = 5280d; // Conversion from miles to feet.
    /**
     * 1/5280, so 2640 ft gives 0.5 mi.
     */
    public static final double FT_TO_MI = 1 / MI_TO_FT; // Conversion from feet to miles.
    public static final double L_TO_G = 0.264172052d; // Conversion from Liters to US gallons.

    public static final double DEG_TO_RAD = Math.PI / 180.0;
    
    /**
     * Multiply m/s by this factor: 10 m/s gives 36 km/h.
     */
    public static final double MS_TO_KMH = 3.6d;// 1 km/h == 0.277778 m/s
    public static final double MS_TO_MPH = 2.2369362912d;

    /**
     * Converts in Celcius to Farenheit.
     * @param dCelcius - the value in Celcius
     * @return the value in Farenheit
     */
    public static double CelciusToFarenheit( double dCelcius )
    {
        return ( dCelcius * C_TO_F ) + C_TO_F_OFFSET;
    }

    /**
     * Converts in Farenheit to Celcius.
     * @param dFarenheit - the value in Farenheit
     * @return the value in Celcius
     */
    public static double FarenheitToCelcius( double dFarenheit )
    {
        return ( dFarenheit + F_TO_C_OFFSET ) * F_TO_C;
    }

    /**
     * Time conversions between unit types.
     */
    public static class Time
    {
        /**
         * All constants are long, so products such as DAY_TO_MS = 24 * 3,600,000 = 86,400,000 are
         * computed without int overflow.
         */
        public static final long S_TO_MS = 1000L;
        public static final long MIN_TO_S = 60L;
        public static final long MIN_TO_MS = MIN_TO_S * S_TO_MS;
        public static final long HOUR_TO_MIN = 60L;
        public static final long HOUR_TO_S = MIN_TO_S * HOUR_TO_MIN;
        public static final long HOUR_TO_MS = HOUR_TO_MIN * MIN_TO_MS;
        public static final long DAY_TO_HOUR = 24L;
        public static final long DAY_TO_MIN = DAY_TO_HOUR * HOUR_TO_MIN;
        public static final long DAY_TO_S = DAY_TO_HOUR * HOUR_TO_S;
        public static final long DAY_TO_MS = DAY_TO_HOUR * HOUR_TO_MS;
    }
}
