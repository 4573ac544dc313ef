/*
 * Converts one SFC element status to and from its protobuf message. The element type's name is
 * stored as a string, and that name chooses which of the step, transition or parallel fields holds
 * the data. Each branch hands off to the matching status class's own toProto or fromProto method.
 */
package com.garvozo.sfc.distributed.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.sfc.definitions.ElementDefinition;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.rpc.proto.gen.ChartStatusProto;

public class ElementStatusSerializer implements ProtobufSerializable<ChartStatus.ElementStatus, ChartStatusProto.ChartStatusPb.ElementStatusPb> {
    @Override
    public ChartStatusProto.ChartStatusPb.ElementStatusPb getProtoMsgInstance() {
        return ChartStatusProto.ChartStatusPb.ElementStatusPb.getDefaultInstance();
    }

    @Override
    public ChartStatusProto.ChartStatusPb.ElementStatusPb toProtobufMessage(ChartStatus.ElementStatus status) {
        var sb = ChartStatusProto.ChartStatusPb.ElementStatusPb.newBuilder();
        // The reader switches on ElementType.valueOf of this string, so the written name must be a
        // constant of that enum; any other name makes valueOf throw IllegalArgumentException.
        sb.setType(status.getType().name());

        // Each cast relies on the reported type matching the status subclass; a mismatch throws
        // ClassCastException.
        switch (status.getType()) {
            case Step:
                sb.setStep(ChartStatus.StepElementStatus.toProto((ChartStatus.StepElementStatus) status));
                break;
            case Transition:
                sb.setTransition(ChartStatus.TransitionElementStatus.toProto((ChartStatus.TransitionElementStatus) status));
                break;
            case Parallel:
                sb.setParallel(ChartStatus.ParallelElementStatus.toProto((ChartStatus.ParallelElementStatus) status));
                break;
            default:
                throw new UnsupportedOperationException("Unknown element type");
        }

        return sb.build();
    }

    @Override
    public ChartStatus.ElementStatus fromProtobufMessage(Message theMessage){
        var pb = (ChartStatusProto.ChartStatusPb. ElementStatusPb) theMessage;

        ChartStatus.ElementStatus elementStatus;

        switch (ElementDefinition.ElementType.valueOf(pb.getType())) {
            case Step:
                elementStatus = ChartStatus.StepElementStatus.fromProto(pb.getStep());
                break;
            case Transition:
                elementStatus = ChartStatus.TransitionElementStatus.fromProto(pb.getTransition());
                break;
            case Parallel:
                elementStatus = ChartStatus.ParallelElementStatus.fromProto(pb.getParallel());
                break;
            default:
                throw new IncompatibleClassChangeError();
        }

        return elementStatus;
    }
}
