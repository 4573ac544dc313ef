/*
 * Converts a PersistedChart to and from its protobuf message field by field. UUIDs, the resource
 * id, the maps and the chart scope go to dedicated serializers, while the path and the starter are
 * copied as strings. Chart state travels as its enum ordinal. The reader decodes every field first
 * and then builds the chart through the PersistedChart builder.
 */
package com.garvozo.sfc.distributed.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.gateway.gan.protoserializers.resource.ResourceIdSerializer;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.generic.MapSerializer;
import com.garvozo.metro.impl.protoserializers.generic.UuidSerializer;
import com.garvozo.metro.protocolbuffers.GenericObjectProto;
import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.PersistedChart;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.protocolbuffers.PersistedChartProto;
import com.garvozo.sfc.rpc.ChartStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class PersistedChartSerializer implements ProtobufSerializable<PersistedChart, PersistedChartProto.PersistedChartPB> {

    /**
     * These serializers are created once per instance and reused on every call in both directions.
     */
    private final UuidSerializer uuidSerializer = new UuidSerializer();
    private final ResourceIdSerializer resourceIdSerializer = new ResourceIdSerializer();
    private final MapSerializer mapSerializer = new MapSerializer();
    private final PyChartScopeSerializer chartScopeSerializer = new PyChartScopeSerializer();

    @Override
    public PersistedChartProto.PersistedChartPB getProtoMsgInstance() {
        return PersistedChartProto.PersistedChartPB.getDefaultInstance();
    }

    @Override
    public PersistedChartProto.PersistedChartPB toProtobufMessage(PersistedChart theChart)
        throws ProtobufSerializationException {
        var builder = PersistedChartProto.PersistedChartPB.newBuilder();

        builder.setInstanceId(uuidSerializer.toProtobufMessage(theChart.getInstanceId()));
        builder.setResourceId(resourceIdSerializer.toProtobufMessage(theChart.getResourceId()));

        // Element ids are converted one by one into a list sized in advance, which keeps their
        // order; the reader rebuilds them in that same order.
        List<GenericObjectProto.UUID_PB> currentElementIds = new ArrayList<>(theChart.getCurrentElementIds().size());
        for (UUID uuid : theChart.getCurrentElementIds()) {
            currentElementIds.add(uuidSerializer.toProtobufMessage(uuid));
        }
        builder.addAllCurrentElementIds(currentElementIds);

        builder.setChartScope(chartScopeSerializer.toProtobufMessage(theChart.getChartScope()));
        builder.setElementStatus(mapSerializer.toProtobufMessage(theChart.getElementStatus()));

        builder.setChartPath(theChart.getChartPath());
        builder.setStartedBy(theChart.getStartedBy());
        builder.setEnclosingChartMap(mapSerializer.toProtobufMessage(theChart.getEnclosingChartMap()));
        // The state is stored as its position in ChartStateEnum, so both sides need the same
        // constant order. For example, a state at index 2 is written as 2 and read back as
        // values()[2].
        builder.setChartStateValue(theChart.getChartState().ordinal());

        builder.setVirtualSteps(mapSerializer.toProtobufMessage(theChart.getVirtualSteps()));

        return builder.build();
    }

    @Override
    public PersistedChart fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {

        var pb = (PersistedChartProto.PersistedChartPB) theMessage;

        UUID instanceId = uuidSerializer.fromProtobufMessage(pb.getInstanceId());
        ResourceId resourceId = resourceIdSerializer.fromProtobufMessage(pb.getResourceId());

        var currentElementPbs = pb.getCurrentElementIdsList();
        List<UUID> currentElementIds = new ArrayList<>(currentElementPbs.size());
        for (GenericObjectProto.UUID_PB uuid : currentElementPbs) {
            currentElementIds.add(uuidSerializer.fromProtobufMessage(uuid));
        }

        PyChartScope chartScope = chartScopeSerializer.fromProtobufMessage(pb.getChartScope());
        // The casts require MapSerializer to return a HashMap; only the raw HashMap type is
        // checked at runtime, and the key and value types are not.
        var elementStatusMap = (HashMap<UUID, ChartStatus.ElementStatus>) mapSerializer.fromProtobufMessage(pb.getElementStatus());

        var chartPath = pb.getChartPath();
        var startedBy = pb.getStartedBy();
        var enclosingChartMap = (HashMap<UUID, UUID>)mapSerializer.fromProtobufMessage(pb.getEnclosingChartMap());

        // An ordinal outside the range of ChartStateEnum.values() throws
        // ArrayIndexOutOfBoundsException.
        var chartState = ChartStateEnum.values()[pb.getChartStateValue()];
        var virtualSteps = (HashMap<String, UUID>)mapSerializer.fromProtobufMessage(pb.getVirtualSteps());

        return PersistedChart.newBuilder()
            .instanceId(instanceId)
            .resourceId(resourceId)
            .currentElementIds(currentElementIds)
            .chartScope(chartScope)
            .elementStatus(elementStatusMap)
            .chartPath(chartPath)
            .startedBy(startedBy)
            .enclosingChartMap(enclosingChartMap)
            .chartState(chartState)
            .virtualSteps(virtualSteps)
            .build();
    }
}
