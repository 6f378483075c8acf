package com.torroren.avas.dtos;

/**
 * This class holds the result another session participant reports
 */
public class ParticipantResult {
}
