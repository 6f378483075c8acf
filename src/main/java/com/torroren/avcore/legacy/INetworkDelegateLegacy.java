/*
 * Receives a request to send a byte packet to a URL, tagged with a handler value.
 */
package com.torroren.avcore.legacy;

public interface INetworkDelegateLegacy
{
	void sendNetworkRequest(long handler, String url, byte[] packet);
}
