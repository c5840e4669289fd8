/*
 * Receives string messages, delivered to LoginActivity's onMessage.
 */
package com.alneza.blen.activities.main.bridge;

interface MessageListener {
	public void onMessage(String message);
}
