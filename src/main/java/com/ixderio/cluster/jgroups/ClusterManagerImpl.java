/*
 * Connects this process to a JGroups group built from the cluster configuration and carries
 * broadcast messages, state transfers and member status over it. start builds the channel and sets
 * the shared volatile fields that every other method reads once into a local. receive hands each
 * payload to one daemon executor, which dispatches it either to an IClusterMessage or to an
 * InternalMessage that acts on this manager. A state request is kept in itsPendingStates under an
 * increasing id until the master's StateReply arrives; it is failed or re-sent when the view
 * changes, and failed when the manager stops. viewAccepted recomputes mastership, prunes member
 * infos, runs the synchronize callbacks after a merge and rebroadcasts this member's info.
 */
package com.ixderio.cluster.jgroups;

import com.ixderio.APIException;
import com.ixderio.APIThread;
import com.ixderio.Log;
import com.ixderio.ProductInfo;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.ClusteringMessages;
import com.ixderio.cluster.ClusterInfo;
import com.ixderio.cluster.ClusterManager;
import com.ixderio.cluster.ClusterMemberInfo;
import com.ixderio.cluster.IClusterMessage;
import com.ixderio.cluster.IClusterMessageCtx;
import com.ixderio.cluster.IReceiveStateHandler;
import com.ixderio.cluster.ISendStateHandler;
import com.ixderio.cluster.ISynchronizeCallback;
import com.ixderio.cluster.db.ClusterConfig;
import com.ixderio.cluster.db.ClusterMemberConfig;
import com.ixderio.config.ConfigMgrImp;
import com.ixderio.config.ConfigTask;
import com.ixderio.util.Shared;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.MergeView;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.jgroups.protocols.BARRIER;
import org.jgroups.protocols.FD_ALL3;
import org.jgroups.protocols.FD_SOCK2;
import org.jgroups.protocols.FRAG4;
import org.jgroups.protocols.MERGE3;
import org.jgroups.protocols.MFC;
import org.jgroups.protocols.SEQUENCER;
import org.jgroups.protocols.TCP;
import org.jgroups.protocols.TCPPING;
import org.jgroups.protocols.UFC;
import org.jgroups.protocols.UNICAST3;
import org.jgroups.protocols.VERIFY_SUSPECT2;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.protocols.pbcast.STABLE;
import org.jgroups.stack.IpAddress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * The cluster transport over JGroups. The members are the {@link ClusterMemberConfig}s of the
 * {@link ClusterConfig}; this machine is clustered when its member id is one of them. Each member
 * listens on this machine's loopback address only, on the port given by the system property
 * com.ixderio.cluster.port (7800 by default) plus its index in the member list. The JGroups
 * coordinator is the master. The messages sent to all are delivered to every member in the same
 * order, one after the other.
 */
public class ClusterManagerImpl extends ClusterManager implements Receiver {
    /** The system property giving the port of the first member. */
    public static final String PORT_PROPERTY = "com.ixderio.cluster.port";
    /** Seconds a state request waits for the handler of its type. */
    private static final int STATE_HANDLER_WAIT = 60;

    /**
     * Non-null exactly while clustered; isClustered reads it, and receive and viewAccepted ignore
     * JGroups events while it is null.
     */
    private volatile JChannel itsChannel;
    /** Runs the received messages one after the other, away from the JGroups threads. */
    private volatile ExecutorService itsExecutor;
    /**
     * Set together with the channel in start and cleared in stop; refreshClusterInfo may replace
     * it with a newer configuration.
     */
    private volatile ClusterConfig itsConfig;
    /**
     * True while unclustered; set from the view coordinator on connect and on every view change.
     */
    private volatile boolean itIsMaster = true;

    /**
     * Copy-on-write, so viewAccepted can iterate it while register adds callbacks from other
     * threads.
     */
    private final List<ISynchronizeCallback> itsCallbacks = new CopyOnWriteArrayList<ISynchronizeCallback>();
    /**
     * Registering a second handler for the same type replaces the first.
     */
    private final Map<String, ISendStateHandler> itsStateHandlers = new ConcurrentHashMap<String, ISendStateHandler>();
    /** The last info sent by each member of the current view, this machine excluded. */
    private final Map<Address, ClusterMemberInfo> itsMemberInfos = new ConcurrentHashMap<Address, ClusterMemberInfo>();
    /** The state requests waiting for the master's answer, by request id. */
    private final Map<Long, PendingState> itsPendingStates = new HashMap<Long, PendingState>();
    /**
     * Guarded by the itsPendingStates lock; it is pre-incremented, so the first request gets id 1.
     */
    private long itsNextStateId;

    public ClusterManagerImpl() {
    }

    public boolean isClustered() {
        return itsChannel != null;
    }

    public boolean isMaster() {
        return itIsMaster;
    }

    public void register(ISynchronizeCallback aCallback) {
        itsCallbacks.add(aCallback);
    }

    public void registerStateHandler(String aStateType, ISendStateHandler aHandler) {
        itsStateHandlers.put(aStateType, aHandler);
    }

    /**
     * Only a proxy outside the web application needs its location; this runs inside it.
     */
    public void setWebappLocation(String aWebappPath) {
    }

    /**
     * Joins the cluster when the configuration names this machine as a member; otherwise this
     * machine stays alone and master.
     */
    public synchronized void start() throws APIException {
        // Makes a second start a no-op while connected; start and stop are synchronized, so they
        // never interleave.
        if (itsChannel != null) {
            return;
        }
        ClusterConfig config = (ClusterConfig)Shared.designConfigMgr().findByKey(ClusterConfig.CLUSTERCONFIGKEY);
        ClusterMemberConfig.VectorOf members = (config == null ? null : config.getMembers());
        // A negative index leaves this machine unclustered and master; the log line is written
        // only when a configuration exists.
        int myIndex = ClusterConfig._getMyIndex(members);
        if (myIndex < 0) {
            if (config != null) {
                Log.log(ClusteringMessages.INFO_MESSAGE, "Member " + ProductInfo.getMemberID() + " is not in the cluster configuration; not clustered.");
            }
            return;
        }
        // Example: with the property unset, basePort is 7800, so a three-member list probes 7800,
        // 7801 and 7802, and the member at index 1 binds 7801.
        int basePort = Integer.getInteger(PORT_PROPERTY, 7800).intValue();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // The discovery list includes this member's own address. A port range of 0 makes TCP bind
        // and TCPPING probe only these exact ports.
        List<PhysicalAddress> hosts = new ArrayList<PhysicalAddress>();
        for (int i = 0; i < members.size(); ++i) {
            hosts.add(new IpAddress(loopback, basePort+i));
        }
        JChannel channel = null;
        try {
            // Protocols are listed from the transport upward. SEQUENCER gives every member the
            // same delivery order for broadcasts, FRAG4 splits large serialized payloads, and the
            // GMS join timeout bounds how long joining waits for an existing coordinator.
            channel = new JChannel(
                new TCP().setBindAddress(loopback).setBindPort(basePort+myIndex).setPortRange(0),
                new TCPPING().setInitialHosts2(hosts).setPortRange(0),
                new MERGE3(),
                new FD_SOCK2().setBindAddress(loopback),
                new FD_ALL3(),
                new VERIFY_SUSPECT2(),
                new BARRIER(),
                new NAKACK2(),
                new UNICAST3(),
                new STABLE(),
                new GMS().setJoinTimeout(3000).printLocalAddress(false),
                new MFC(),
                new UFC(),
                new SEQUENCER(),
                new FRAG4());
            // The member id becomes the logical name shown in the views logged below.
            channel.name(ProductInfo.getMemberID());
            // The receiver is set before connect so the first view, which arrives during connect,
            // is not lost.
            channel.setReceiver(this);
            // One thread runs received messages and view tasks one at a time, in submission order.
            // As a daemon, it does not keep the JVM alive.
            itsExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                public Thread newThread(Runnable aRunnable) {
                    Thread thread = new APIThread(aRunnable, "Cluster messages");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            // These fields are assigned before connect because viewAccepted and receive return
            // early while itsChannel is null.
            itsConfig = config;
            itsChannel = channel;
            // Members connecting under the same cluster name, the product name, form one group.
            channel.connect(ProductInfo.getProductName());
            // The JGroups coordinator of the current view is the master.
            itIsMaster = channel.getAddress().equals(channel.getView().getCoord());
            Log.log(ClusteringMessages.INFO_MESSAGE, "Joined the cluster as member " + ProductInfo.getMemberID() + (itIsMaster ? " (master)" : " (slave)") + ": " + channel.getView());
        } catch (Exception ex) {
            // On failure, the manager returns to the unclustered master state, releases the
            // channel and executor, and rethrows the cause wrapped.
            itsChannel = null;
            itsConfig = null;
            itIsMaster = true;
            if (channel != null) {
                channel.close();
            }
            // Shutting down an executor left over from an earlier stop has no effect.
            if (itsExecutor != null) {
                itsExecutor.shutdown();
            }
            throw new APIException(ex, ApplicationMessages.EXCEPTION);
        }
        // Loaded again through the cluster: the master keeps its own, a slave takes the master's.
        ConfigMgrImp configMgr = ConfigTask.getConfigMgrImp();
        // ConfigMgrImp.load routes writes through the cluster once the cluster manager reports
        // clustered, so it must run after itsChannel is set. It runs outside the try, so its
        // failure does not undo the join.
        if (configMgr != null) {
            configMgr.load();
        }
    }

    /**
     * Leaves the cluster; the other members go on without this one.
     */
    public synchronized void stop() {
        // The fields are cleared before the channel closes, so receive, viewAccepted and send see
        // an unclustered manager from this point on.
        JChannel channel = itsChannel;
        if (channel == null) {
            return;
        }
        itsChannel = null;
        itsConfig = null;
        itIsMaster = true;
        channel.close();
        // Tasks already queued still run; later submissions are rejected and dropped by execute.
        itsExecutor.shutdown();
        itsMemberInfos.clear();
        // Every waiting state handler gets a stream that throws with the text "The cluster manager
        // stopped."
        failPendingStates(null);
    }

    /**
     * Alone, the message runs on the calling thread with a null origin (getOrigin then returns the
     * member id), and its exceptions reach the caller. Clustered, a null destination sends it to
     * every member including this one, so even the sender runs it later on the executor, where
     * failures are only logged.
     */
    public void sendEx(IClusterMessage aMessage) throws Exception {
        JChannel channel = itsChannel;
        if (channel == null) {
            // Alone: this machine is the whole cluster.
            aMessage.execute(new MessageCtx(null, true));
        } else {
            channel.send(null, serialize(aMessage));
        }
    }

    /**
     * Returns false when unclustered or when this member is itself the coordinator, since no
     * master is left to ask.
     */
    public boolean getStateEx(String aStateType, IReceiveStateHandler aHandler) throws Exception {
        JChannel channel = itsChannel;
        if (channel == null) {
            return false;
        }
        Address master = channel.getView().getCoord();
        if (master.equals(channel.getAddress())) {
            return false;
        }
        PendingState pending = new PendingState(aStateType, aHandler);
        // The id is assigned and registered before sending, so even an immediate reply finds its
        // pending entry.
        synchronized (itsPendingStates) {
            pending.itsId = ++itsNextStateId;
            pending.itsMaster = master;
            itsPendingStates.put(Long.valueOf(pending.itsId), pending);
        }
        channel.send(master, serialize(new StateRequest(pending.itsId, aStateType)));
        return true;
    }

    /**
     * Builds one entry per configured member, in configuration order. This member's entry is
     * computed fresh, others come from the last MemberInfoMessage with a matching member id, and a
     * member never heard from gets a plain entry built from its configuration.
     */
    public ClusterInfo getClusterInfo() throws APIException {
        ClusterConfig config = itsConfig;
        if (config == null) {
            // An unclustered manager reports no members.
            return new ClusterInfo(null);
        }
        ClusterMemberConfig.VectorOf members = config.getMembers();
        Map<String, ClusterMemberInfo> byId = new HashMap<String, ClusterMemberInfo>();
        for (ClusterMemberInfo info : itsMemberInfos.values()) {
            byId.put(info.getMemberId(), info);
        }
        String myId = ProductInfo.getMemberID();
        ClusterMemberInfo[] infos = new ClusterMemberInfo[members.size()];
        for (int i = 0; i < infos.length; ++i) {
            ClusterMemberConfig member = members.typedGet(i);
            ClusterMemberInfo info = byId.get(member.getMemberId());
            if (myId.equals(member.getMemberId())) {
                info = computeMyInfo();
            } else if (info == null) {
                info = new ClusterMemberInfo(member);
            }
            infos[i] = info;
        }
        return new ClusterInfo(infos);
    }

    /**
     * Reads the cluster configuration again and asks every member to send its current info.
     */
    public void refreshClusterInfo() throws APIException {
        JChannel channel = itsChannel;
        if (channel == null) {
            return;
        }
        // A missing configuration keeps the previous one.
        ClusterConfig config = (ClusterConfig)Shared.designConfigMgr().findByKey(ClusterConfig.CLUSTERCONFIGKEY);
        if (config != null) {
            itsConfig = config;
        }
        // Sent to all, this member included, so every member, the sender too, rebroadcasts its
        // info through RefreshRequest.
        send(null, new RefreshRequest());
    }

    /**
     * Updates the stored info of the members with this id. The time a member went out of sync is
     * kept across repeated out-of-sync reports. Example: a member in sync reported false at T gets
     * start T; a second false at T+5 keeps T.
     */
    public void memberInSync(String aMemberId, boolean aInSync) {
        for (Map.Entry<Address, ClusterMemberInfo> entry : itsMemberInfos.entrySet()) {
            ClusterMemberInfo base = entry.getValue();
            if (base.getMemberId().equals(aMemberId)) {
                long now = System.currentTimeMillis();
                long outOfSyncStart = base.getLastOutOfSyncStart();
                // An entry never updated locally (last update 0) also starts its out-of-sync time
                // now.
                if (!aInSync && (base.isInSync() || base.getLastUpdate() == 0L)) {
                    outOfSyncStart = now;
                }
                try {
                    // replace only succeeds while the entry is still base, so if a newer
                    // MemberInfoMessage stored an entry in the meantime, this update is dropped.
                    itsMemberInfos.replace(entry.getKey(), base, new ClusterMemberInfo(base, now, aInSync, outOfSyncStart));
                } catch (APIException ex) {
                    Log.log(ex);
                }
            }
        }
    }

    /**
     * Sends this machine's info, license state included, to the other members.
     */
    public void broadcastLicenseChange() {
        // Unclustered there is no one to tell.
        if (itsChannel == null) {
            return;
        }
        try {
            // Sent to all; this member's own copy is ignored by MemberInfoMessage.handle because
            // its origin is this address.
            send(null, new MemberInfoMessage(computeMyInfo()));
        } catch (APIException ex) {
            Log.log(ex);
        }
    }

    // --------------------------------------------------------
    // JGroups Receiver
    //
    public void receive(Message aMessage) {
        // Runs on a JGroups thread; the work is queued on the executor so that thread is not held
        // by message execution.
        final JChannel channel = itsChannel;
        if (channel == null) {
            return;
        }
        final Address origin = aMessage.getSrc();
        // The buffer, offset and length are captured here and decoded later on the executor
        // thread.
        final byte[] bytes = aMessage.getArray();
        final int offset = aMessage.getOffset();
        final int length = aMessage.getLength();
        execute(new Runnable() {
            public void run() {
                try {
                    Object payload = new ObjectInputStream(new ByteArrayInputStream(bytes, offset, length)).readObject();
                    // Manager-to-manager messages act on this manager; every other payload is an
                    // application message.
                    if (payload instanceof InternalMessage) {
                        ((InternalMessage)payload).handle(ClusterManagerImpl.this, origin);
                    } else {
                        ((IClusterMessage)payload).execute(new MessageCtx(origin, origin.equals(channel.getAddress())));
                    }
                } catch (APIException ex) {
                    // Failures are logged rather than thrown, so the single executor thread keeps
                    // running the following messages.
                    Log.log(ex);
                } catch (Throwable ex) {
                    Log.log(ApplicationMessages.EXCEPTION, ex);
                }
            }
        });
    }

    /**
     * Called by JGroups on each membership change, with the itsChannel guard as in receive.
     */
    public void viewAccepted(View aView) {
        JChannel channel = itsChannel;
        if (channel == null) {
            return;
        }
        Address me = channel.getAddress();
        itIsMaster = me.equals(aView.getCoord());
        // Infos of members that left the view are dropped.
        itsMemberInfos.keySet().retainAll(aView.getMembers());
        retargetPendingStates(aView, me);
        Log.log(ClusteringMessages.INFO_MESSAGE, "Cluster view: " + aView + (itIsMaster ? " (this machine is the master)" : ""));
        // After a merge, only the members of a partition that did not contain the new coordinator
        // must resynchronize. Example: with partitions {A,B} and {C} merged under A, only C runs
        // the callbacks.
        if (aView instanceof MergeView) {
            // Only the members coming from a partition without the new master take its state.
            for (View subgroup : ((MergeView)aView).getSubgroups()) {
                if (subgroup.containsMember(me) && !subgroup.containsMember(aView.getCoord())) {
                    ISynchronizeCallback.Event event = new ISynchronizeCallback.Event("Merged into " + aView);
                    for (ISynchronizeCallback callback : itsCallbacks) {
                        try {
                            // Callbacks run on the JGroups thread; a failing callback is logged
                            // and the others still run.
                            callback.handle(event);
                        } catch (Throwable ex) {
                            Log.log(ApplicationMessages.EXCEPTION, ex);
                        }
                    }
                }
            }
        }
        // The master may have changed, so every member tells the others about itself again.
        execute(new Runnable() {
            public void run() {
                // This runs on the executor, queued after the messages already received, rather
                // than on the JGroups thread.
                broadcastLicenseChange();
            }
        });
    }

    // --------------------------------------------------------
    // Private
    //
    private ClusterMemberInfo computeMyInfo() throws APIException {
        // The master flag comes from the current view; configuration details are added only when
        // this member id is found in the configuration.
        ClusterMemberInfo info = new ClusterMemberInfo(isMaster());
        ClusterConfig config = itsConfig;
        ClusterMemberConfig member = (config == null ? null : config._getMemberIdToBD(info.getMemberId()));
        if (member != null) {
            info.init(member);
        }
        return info;
    }

    /**
     * A message arriving while stop runs is dropped rather than thrown into JGroups.
     */
    private void execute(Runnable aTask) {
        try {
            itsExecutor.execute(aTask);
        } catch (RejectedExecutionException ex) {
            // stopped
        }
    }

    /**
     * Does nothing when unclustered. A null destination means every member; failures other than
     * APIException are wrapped.
     */
    private void send(Address aDestination, Serializable aMessage) throws APIException {
        JChannel channel = itsChannel;
        if (channel == null) {
            return;
        }
        try {
            channel.send(aDestination, serialize(aMessage));
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new APIException(ex, ApplicationMessages.EXCEPTION);
        }
    }

    /**
     * Closing the object stream flushes it before the bytes are taken.
     */
    private static byte[] serialize(Serializable aMessage) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(aMessage);
        out.close();
        return bytes.toByteArray();
    }

    /** Runs the state handler of the asked type in its own thread, as it may wait for the configuration. */
    private void sendState(final Address aRequester, final long aId, final String aStateType) {
        // Polls once a second, up to STATE_HANDLER_WAIT times, for the handler, and gives up early
        // on stop or interrupt. Example: a handler registered after about 3 s is found on the
        // third poll. A reply, with the state or an error text, is sent in every case.
        new APIThread("Send cluster state " + aStateType) {
            public void doRun() {
                byte[] state = null;
                String error = null;
                // A master that has just joined registers its handlers when it loads.
                ISendStateHandler handler = itsStateHandlers.get(aStateType);
                for (int i = 0; handler == null && i < STATE_HANDLER_WAIT && itsChannel != null; ++i) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        break;
                    }
                    handler = itsStateHandlers.get(aStateType);
                }
                if (handler == null) {
                    error = "No state " + aStateType + " on " + ProductInfo.getMemberID();
                } else {
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        handler.send(out);
                        state = out.toByteArray();
                    } catch (Throwable ex) {
                        Log.log(ApplicationMessages.EXCEPTION, ex);
                        error = ex.toString();
                    }
                }
                try {
                    // The reply goes only to the requester.
                    send(aRequester, new StateReply(aId, state, error));
                } catch (APIException ex) {
                    Log.log(ex);
                }
            }
        }.start();
    }

    /**
     * The entry is removed under the lock, so only the first reply for an id reaches its handler;
     * a reply for an id already failed or answered is ignored. The handler runs on the executor,
     * outside the lock.
     */
    private void receiveState(long aId, byte[] aState, String aError) throws Exception {
        PendingState pending;
        synchronized (itsPendingStates) {
            pending = itsPendingStates.remove(Long.valueOf(aId));
        }
        if (pending != null) {
            pending.itsHandler.accept(aError == null ? new ByteArrayInputStream(aState) : new FailedStream(aError));
        }
    }

    /** Asks the new master for the states the old one did not send; fails them when this machine is now the master. */
    private void retargetPendingStates(View aView, Address aMe) {
        // Only requests whose master left the view are touched. If this member became coordinator,
        // they fail; otherwise they are re-sent with the same id to the new coordinator. Example:
        // request 4 to A, then a view without A under coordinator B, sends request 4 to B. Sending
        // and failing happen outside the lock.
        List<PendingState> resend = new ArrayList<PendingState>();
        List<PendingState> failed = new ArrayList<PendingState>();
        synchronized (itsPendingStates) {
            for (Iterator<PendingState> it = itsPendingStates.values().iterator(); it.hasNext();) {
                PendingState pending = it.next();
                if (!aView.containsMember(pending.itsMaster)) {
                    if (aMe.equals(aView.getCoord())) {
                        it.remove();
                        failed.add(pending);
                    } else {
                        pending.itsMaster = aView.getCoord();
                        resend.add(pending);
                    }
                }
            }
        }
        for (PendingState pending : resend) {
            try {
                send(pending.itsMaster, new StateRequest(pending.itsId, pending.itsStateType));
            } catch (APIException ex) {
                Log.log(ex);
            }
        }
        fail(failed, "The master left the cluster.");
    }

    /**
     * The pending requests are taken and cleared under the lock, and their handlers are called
     * outside it.
     */
    private void failPendingStates(String aError) {
        List<PendingState> failed;
        synchronized (itsPendingStates) {
            failed = new ArrayList<PendingState>(itsPendingStates.values());
            itsPendingStates.clear();
        }
        fail(failed, aError == null ? "The cluster manager stopped." : aError);
    }

    /**
     * A handler that throws is logged; the remaining ones still get their failure.
     */
    private static void fail(List<PendingState> aStates, String aError) {
        for (PendingState pending : aStates) {
            try {
                pending.itsHandler.accept(new FailedStream(aError));
            } catch (Throwable ex) {
                Log.log(ApplicationMessages.EXCEPTION, ex);
            }
        }
    }

    /**
     * A null origin marks local execution in sendEx.
     */
    private static final class MessageCtx implements IClusterMessageCtx {
        private final Object itsOrigin;
        private final boolean itIsMine;

        MessageCtx(Object aOrigin, boolean aIsMine) {
            itsOrigin = aOrigin;
            itIsMine = aIsMine;
        }

        public boolean isMine() {
            return itIsMine;
        }

        public Object getOrigin() {
            return (itsOrigin == null ? ProductInfo.getMemberID() : itsOrigin);
        }
    }

    /**
     * The id and master are assigned or changed only under the itsPendingStates lock.
     */
    private static final class PendingState {
        private final String itsStateType;
        private final IReceiveStateHandler itsHandler;
        private long itsId;
        private Address itsMaster;

        PendingState(String aStateType, IReceiveStateHandler aHandler) {
            itsStateType = aStateType;
            itsHandler = aHandler;
        }
    }

    /** A state that could not be had: reading it throws. */
    private static final class FailedStream extends InputStream {
        private final String itsError;

        FailedStream(String aError) {
            itsError = aError;
        }

        public int read() throws IOException {
            throw new IOException(itsError);
        }
    }

    /** The messages the managers exchange among themselves, handled by the receiving manager. */
    private interface InternalMessage extends Serializable {
        /**
         * Runs on the receiving manager's executor thread with the sender's address.
         */
        void handle(ClusterManagerImpl aManager, Address aOrigin) throws Exception;
    }

    private static final class MemberInfoMessage implements InternalMessage {
        private final ClusterMemberInfo itsInfo;

        MemberInfoMessage(ClusterMemberInfo aInfo) {
            itsInfo = aInfo;
        }

        public void handle(ClusterManagerImpl aManager, Address aOrigin) throws APIException {
            JChannel channel = aManager.itsChannel;
            // Messages from this member, or from an address no longer in the view, are ignored, so
            // a late message cannot revive a departed member.
            if (channel != null && !aOrigin.equals(channel.getAddress()) && channel.getView().containsMember(aOrigin)) {
                // The sync status is known here, not by the sender: it is kept.
                ClusterMemberInfo last = aManager.itsMemberInfos.get(aOrigin);
                ClusterMemberInfo info = itsInfo;
                // Example: if the previous entry was updated locally at T and out of sync, the new
                // info keeps T, the out-of-sync flag and its start time.
                if (last != null && last.getLastUpdate() > 0L) {
                    info = new ClusterMemberInfo(itsInfo, last.getLastUpdate(), last.isInSync(), last.getLastOutOfSyncStart());
                }
                aManager.itsMemberInfos.put(aOrigin, info);
            }
        }
    }

    private static final class RefreshRequest implements InternalMessage {
        /**
         * Every receiver, the sender included, answers by broadcasting its own info.
         */
        public void handle(ClusterManagerImpl aManager, Address aOrigin) {
            aManager.broadcastLicenseChange();
        }
    }

    private static final class StateRequest implements InternalMessage {
        private final long itsId;
        private final String itsStateType;

        StateRequest(long aId, String aStateType) {
            itsId = aId;
            itsStateType = aStateType;
        }

        /**
         * Handled on the master; the id travels back in the StateReply.
         */
        public void handle(ClusterManagerImpl aManager, Address aOrigin) {
            aManager.sendState(aOrigin, itsId, itsStateType);
        }
    }

    private static final class StateReply implements InternalMessage {
        private final long itsId;
        private final byte[] itsState;
        private final String itsError;

        /**
         * Exactly one of state and error is set: sendState leaves the state null whenever it has
         * an error text.
         */
        StateReply(long aId, byte[] aState, String aError) {
            itsId = aId;
            itsState = aState;
            itsError = aError;
        }

        public void handle(ClusterManagerImpl aManager, Address aOrigin) throws Exception {
            aManager.receiveState(itsId, itsState, itsError);
        }
    }
}
