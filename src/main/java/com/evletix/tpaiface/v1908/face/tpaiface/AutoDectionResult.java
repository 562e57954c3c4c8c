/*
 * Plain result holder for mouth and yaw checks: the Boolean flags start null (not yet decided) and
 * the integer min and max bounds start at zero.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

public class AutoDectionResult {
        public Boolean is_mouth_close = null;
        public Boolean is_mouth_open = null;
        public Boolean is_mouth_open_close = null;
        public int mouth_min = 0;
        public int mouth_max = 0;
        public int yaw_min = 0;
        public int yaw_max = 0;
         public Boolean is_yaw =null;
    }
