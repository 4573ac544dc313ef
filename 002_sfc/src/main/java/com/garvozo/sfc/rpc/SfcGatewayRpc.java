/*
 * Gateway-side handler for the SFC RPC calls, where every method hands its work to a single shared
 * ChartManager. Calls marked RunsOnClient need the "sfc" client permission, and the calls that
 * change chart state also need READ_WRITE mutability. Lookups for a missing chart or a missing
 * recorder return null, or an empty list for browseRecordings, instead of throwing.
 */
package com.garvozo.sfc.rpc;

import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.gateway.clientcomm.MutabilityMode;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.sfc.ChartInstance;
import com.garvozo.sfc.ChartManager;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.recorder.EventTimeline;
import com.garvozo.sfc.recorder.RecordingMeta;
import com.garvozo.sfc.recorder.SfcFlightRecorder;
import com.garvozo.sfc.scripting.ChartInfo;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.python.core.PyObject;

public class SfcGatewayRpc implements SfcRpcFunctions
{

    /**
     * The only state in this class, set once by the constructor; all calls below go through it, so
     * it must not be null.
     */
    private final ChartManager chartManager;

    public SfcGatewayRpc( ChartManager chartManager )
    {
        this.chartManager = chartManager;
    }

    /**
     * Calls that change chart state carry both the permission and the READ_WRITE mutability
     * requirement, while read-only calls such as getChartStatus carry only the permission.
     */
    @Override
    @RpcDelegate.RunsOnClient( clientPermissionId = "sfc" )
    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    public UUID startChart( String projectName, String username, String chartPath, Map<String, Object> parameters ) throws Exception
    {
        // The parameters are copied into a new HashMap so the manager gets its own mutable map
        // apart from the caller's; a null parameters map makes this constructor throw
        // NullPointerException.
        return chartManager.startChart( projectName, chartPath, new HashMap<>(parameters), username );
    }

    @Override
    @RpcDelegate.RunsOnClient( clientPermissionId = "sfc" )
    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    public void cancelChart( UUID instanceId )
    {
        chartManager.cancelChart( instanceId );
    }

    @Override
    @RpcDelegate.RunsOnClient( clientPermissionId = "sfc" )
    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    public void pauseChart( UUID instanceId )
    {
        chartManager.pauseChart( instanceId );
    }

    @Override
    @RpcDelegate.RunsOnClient( clientPermissionId = "sfc" )
    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    public void resumeChart( UUID instanceId )
    {
        chartManager.resumeChart( instanceId );
    }

    @Override
    @RpcDelegate.RunsOnClient( clientPermissionId = "sfc" )
    public List<ChartInfo> getAllRunningCharts()
    {
        return chartManager.getRunningCharts();
    }

    @Override
    @RpcDelegate.RunsOnClient( clientPermissionId = "sfc" )
    public ChartStatus getChartStatus( UUID instanceId, boolean includeModel )
    {
        // An empty Optional, such as for an unknown instance id, becomes null, so remote callers
        // must check for null.
        return chartManager.getChartStatus( instanceId, includeModel ).orElse(null);
    }

    @Override
    @RpcDelegate.RunsOnClient( clientPermissionId = "sfc" )
    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    public void setVariables( UUID instanceId, PyObject variablesMap )
    {
        chartManager.setVariables( instanceId, variablesMap );
    }

    @Override
    @RpcDelegate.RunsOnClient( clientPermissionId = "sfc" )
    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    public void setStepVariables( UUID instanceId, UUID stepId, PyObject variablesMap )
    {
        // The step-level call reuses the overloaded manager setVariables, passing stepId as the
        // extra argument.
        chartManager.setVariables( instanceId, stepId, variablesMap );
    }

    @Override
    @RpcDelegate.RunsOnClient( clientPermissionId = "sfc" )
    public PyChartScope getVariables( UUID instanceId ) throws Exception
    {
        ChartInstance instance = chartManager.getChart( instanceId );
        // For an unknown instance id this returns null instead of throwing, the same as
        // getChartStatus.
        if ( instance == null )
            return null;

        return instance.getChartScope();
    }


    @Override
    @RpcDelegate.RunsOnClient( clientPermissionId = "sfc" )
    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    public void debugStep( UUID instanceId )
    {
        chartManager.debugStep( instanceId );
    }

    @Override
    @RpcDelegate.RunsOnClient( clientPermissionId = "sfc" )
    @RpcDelegate.RequiredMutabilityMode(MutabilityMode.READ_WRITE)
    public void debugResume( UUID instanceId )
    {
        chartManager.debugResume( instanceId );
    }

    /**
     * Unlike most calls here, this one and the two recording calls at the end carry no
     * RunsOnClient permission annotation.
     */
    @Override
    public List<ChartInfo> getRunningChartsForId( ResourceId resourceId )
    {
        return chartManager.getRunningCharts( resourceId );
    }

    @Override
    @RpcDelegate.RunsOnClient( clientPermissionId = "sfc" )
    public List<ChartInfo> getRunningChartsForPath( String chartPath ) throws Exception
    {
        return chartManager.getRunningCharts( chartPath );
    }

    @Override
    @RpcDelegate.RunsOnClient( clientPermissionId = "sfc" )
    public void redundantCheckpoint( UUID instanceId ) throws Exception
    {
        chartManager.redundantCheckpoint( instanceId );
    }


    @Override
    public List<RecordingMeta> browseRecordings( Date start, Date end, String chartPathFilter, String instanceUuidFilter )
    {
        SfcFlightRecorder recorder = chartManager.getChartRecorder();
        // With no flight recorder configured, this returns an empty list, so callers can iterate
        // without a null check.
        if ( recorder == null )
            return Collections.emptyList();

        return recorder.browseRecordings( start, end, chartPathFilter, instanceUuidFilter );
    }

    @Override
    public EventTimeline loadRecording( String file ) throws Exception
    {
        SfcFlightRecorder recorder = chartManager.getChartRecorder();
        // With no recorder this returns null, unlike browseRecordings, which returns an empty list
        // in the same case.
        if ( recorder == null )
            return null;

        return recorder.loadRecording( file );
    }

}
