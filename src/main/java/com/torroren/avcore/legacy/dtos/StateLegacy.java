/*
 * Enumerates six legacy states, from finding a label through completion to the error outcomes.
 */
package com.torroren.avcore.legacy.dtos;

public enum StateLegacy
{
	FindingLabel,
	Authenticating,
	AuthenticationCompleted,
	NetworkError,
	UpdateRequired,
	Error
}
