/*
 * Lists the supported frame encodings; NV21 is the only one defined.
 */
package com.torroren.avcore.dtos;

public enum FrameEncoding
{
	NV21
}
