/*
 * Registers the economy's custom network payloads, binding each type to its stream codec and to a
 * handler that forwards to the payload's static handle method. Five payloads travel client to
 * server: bank actions, Grand Exchange want and sell-coin settings, bank coin transfers and trade
 * coins. One, the bank page name, travels server to client.
 */
package com.alsavia.anotherscape.economy;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class EconomyNetworking {
	private EconomyNetworking() {
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// Every payload below is registered under version "1", which both sides of a connection
		// must agree on.
		PayloadRegistrar registrar = event.registrar("1");
		registrar.playToServer(BankActionPayload.TYPE, BankActionPayload.STREAM_CODEC,
				(payload, context) -> BankActionPayload.handle(payload, context));
		registrar.playToClient(BankPageNamePayload.TYPE, BankPageNamePayload.STREAM_CODEC,
				(payload, context) -> BankPageNamePayload.handle(payload, context));
		registrar.playToServer(SetGrandExchangeWantPayload.TYPE, SetGrandExchangeWantPayload.STREAM_CODEC,
				(payload, context) -> SetGrandExchangeWantPayload.handle(payload, context));
		registrar.playToServer(SetGrandExchangeSellCoinsPayload.TYPE, SetGrandExchangeSellCoinsPayload.STREAM_CODEC,
				(payload, context) -> SetGrandExchangeSellCoinsPayload.handle(payload, context));
		registrar.playToServer(TransferBankCoinsPayload.TYPE, TransferBankCoinsPayload.STREAM_CODEC,
				(payload, context) -> TransferBankCoinsPayload.handle(payload, context));
		registrar.playToServer(SetPlayerTradeCoinsPayload.TYPE, SetPlayerTradeCoinsPayload.STREAM_CODEC,
				(payload, context) -> SetPlayerTradeCoinsPayload.handle(payload, context));
	}
}
