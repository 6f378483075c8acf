package com.torroren.avas.dtos;

/**
 * This enumeration defines the states the AVAS client reports
 */
public enum AvasState {
    READY,
    DEAD
}
