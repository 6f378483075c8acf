package com.torroren.avas.dtos;

/**
 * This class holds a configuration that AVAS sends during a session
 */
public class DynamicConfiguration {
}
