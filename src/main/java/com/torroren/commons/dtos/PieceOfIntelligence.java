package com.torroren.commons.dtos;

/**
 * This class holds a piece of intelligence exchanged between the core and AVAS
 */
public class PieceOfIntelligence {
}
