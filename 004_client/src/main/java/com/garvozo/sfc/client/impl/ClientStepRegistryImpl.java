/*
 * Keeps client step factories in a synchronized map keyed by factory id, preloaded with five
 * built-in step factories. It hands out sorted, read-only snapshots of them for the palette. Every
 * registration fires a state change so listeners can refresh.
 */
package com.garvozo.sfc.client.impl;

import com.google.common.base.Optional;
import com.garvozo.sfc.client.api.ClientStepFactory;
import com.garvozo.sfc.client.api.ClientStepRegistry;
import com.garvozo.sfc.client.ui.ActionStepUI;
import com.garvozo.sfc.client.ui.AssertionStepUI;
import com.garvozo.sfc.client.ui.BeginStepUI;
import com.garvozo.sfc.client.ui.EnclosingStepUI;
import com.garvozo.sfc.client.ui.EndStepUI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientStepRegistryImpl extends ClientStepRegistry {
    private Map<String,ClientStepFactory> factories = Collections.synchronizedMap(new HashMap<String, ClientStepFactory>());

    public ClientStepRegistryImpl() {
        // add built in steps
        register(BeginStepUI.FACTORY);
        register(EndStepUI.FACTORY);
        register(ActionStepUI.FACTORY);
        register(AssertionStepUI.FACTORY);
        register(EnclosingStepUI.FACTORY);
    }

    @Override
    public void register(ClientStepFactory factory) {
        // Map.put means a factory whose id is already present replaces the earlier one, so a later
        // registration overrides a built-in step with the same id.
        factories.put(factory.getId(), factory);
        fireStateChanged();
    }

    @Override
    public Optional<ClientStepFactory> getStepFactory(String id) {
        return Optional.fromNullable(factories.get(id));
    }

    @Override
    public Collection<ClientStepFactory> getFactories() {
        // Copies the values so that sorting and the returned list do not touch the live map.
        List<ClientStepFactory> list = new ArrayList<>(factories.values());

        // Sort the list according to the name of each step
        Collections.sort(list, new Comparator<ClientStepFactory>() {
			@Override
			public int compare(ClientStepFactory o1, ClientStepFactory o2) 
			{
				// Plain String ordering is case-sensitive, so "Zeta" sorts before "alpha". A null
				// palette text here throws NullPointerException.
				return (o1.getPaletteText().compareTo(o2.getPaletteText()));
			}
        });

        return Collections.unmodifiableList(list);
    }

}
