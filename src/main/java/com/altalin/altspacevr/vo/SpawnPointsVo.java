/*
 * Holds a spawn point's position and rotation as lists of integers.
 */
package com.altalin.altspacevr.vo;

import java.util.List;

public class SpawnPointsVo {

    public List<Integer> position;
    public List<Integer> rotation;

}
