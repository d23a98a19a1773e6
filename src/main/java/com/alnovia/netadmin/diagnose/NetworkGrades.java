/*
 * Turns raw measurements into levels from 0 (best) to 4 (worst) using fixed thresholds.
 * DiagnoseHandler stores these levels and weights them in getScore, so each method must stay
 * within that range. Values at or past the last threshold fall to 4, as do non-positive inputs in
 * every grade except congestion.
 */
package com.alnovia.netadmin.diagnose;

public class NetworkGrades {

    /**
     * 路由响应延时评级，为了估算路由负载情况
     *
     * @param duration 路由延时
     * @return 响应评级
     */
   public static int gradeRouterLatency(int duration) {
       // Millisecond cut-offs are 10, 30, 60 and 100; for example 45 gives 2, and 150 or 0 gives
       // 4.
       int level = 4;
       if (duration > 0) {
           if (duration < 10) {
               level = 0;
           } else if (duration < 30) {
               level = 1;
           } else if (duration < 60) {
               level = 2;
           } else if (duration < 100) {
               level = 3;
           }
       }
       return level;
   }

    /**
     * 网络连接耗时评级
     *
     * @param duration 耗时
     * @return 连接评级
     */
    public static int gradeLatency(float duration) {
        // Cut-offs are 100, 500, 1000 and 5000 ms; 600 gives 2, and 5000 or more gives 4.
        int level = 4;
        if (duration > 0) {
            if (duration < 100) {
                level = 0;
            } else if (duration < 500) {
                level = 1;
            } else if (duration < 1000) {
                level = 2;
            } else if (duration < 5000) {
                level = 3;
            }
        }
        return level;
    }

    /**
     * 设备连接个数评级
     */
    public static int gradeSignalCount(int count) {
        // Count cut-offs are 5, 15, 30 and 50; 12 gives 1, and 0 gives 4 rather than 0.
        int level = 4;
        if (count > 0) {
            if (count < 5) {
                level = 0;
            } else if (count < 15) {
                level = 1;
            } else if (count < 30) {
                level = 2;
            } else if (count < 50) {
                level = 3;
            }
        }

        return level;
    }

    /**
     * 信道拥塞评级
     *
     * @param count 冲突个数
     * @return 拥塞评级
     */
    public static int gradeChannelCongestion(int count) {
        // Zero is accepted here, unlike in the other grades: 0 to 4 networks give 0, 25 gives 3,
        // and 30 or more gives 4.
        int level = 4;
        if (count >= 0) {
            if (count < 5) {
                level = 0;
            } else if (count < 10) {
                level = 1;
            } else if (count < 20) {
                level = 2;
            } else if (count < 30) {
                level = 3;
            }
        }
        return level;
    }

    /**
     * 网络信号强度评级
     *
     * @param signal 信号强度
     * @return 信号评级
     */
    public static int gradeSignalStrength(int signal) {
        // Expects the RSSI magnitude, such as 60 for -60 dBm; 60 gives 2, and 85 or more gives 4.
        int level = 4;
        if (signal > 0) {
            if (signal < 30) {
                level = 0;
            } else if (signal < 55) {
                level = 1;
            } else if (signal < 70) {
                level = 2;
            } else if (signal < 85) {
                level = 3;
            }
        }
        return level;
    }
}
