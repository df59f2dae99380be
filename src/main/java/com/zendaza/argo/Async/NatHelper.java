/*
 * Keeps UPnP port mappings on the local internet gateway in step with WebRTC candidates, through
 * one shared instance. wifiConnected discovers gateways and records the external address the first
 * one reports, which sets the flags every later call checks. addNatPortForward(IceCandidate) reads
 * a server-reflexive candidate's public and related address and port, and maps them over UDP on
 * each gateway when that public address equals the gateway's. Successfully mapped external ports
 * are kept in natPorts, and closeInternal removes them on a background thread. wifiDisconnected
 * clears all of this state, so the next wifiConnected discovers gateways again.
 */
package com.zendaza.argo.Async;

import android.os.AsyncTask;

import com.zendaza.argo.Utils.CustomLog;

import java.io.IOException;
import java.net.ConnectException;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.UPNPResponseException;

import org.webrtc.IceCandidate;

public class NatHelper {
	private final String TAG = "NatHelper";
	/**
	 * Created eagerly; getInstance builds another only if this field is null.
	 */
	private static volatile NatHelper mInstance = new NatHelper();
	private String igdIPAddress;
	/**
	 * Cached discovery result, reused by findExternalIPAddress until wifiDisconnected sets it to
	 * null.
	 */
	private InternetGatewayDevice[] internetGatewayDevices;
	/**
	 * Both are set together: true once a gateway reports an external address, false on failure or
	 * disconnect.
	 */
	private boolean natForward, isFoundIGD;
	/**
	 * Makes overlapping closeInternal tasks run one after another.
	 */
	private final Object threadLock = new Object();
	private final Object connectionLock = new Object();
	/**
	 * External ports mapped so far; null means none are recorded.
	 */
	private LinkedList<Integer> natPorts;
	
	public static NatHelper getInstance(){
		if(mInstance == null){
			mInstance = new NatHelper();
		}
		return mInstance;
	}
	
	public void wifiConnected(){
		// Holds the same monitor as wifiDisconnected, so discovery and reset never interleave. If
		// an exception escapes discovery, the flags keep their previous values.
		synchronized(this){
			CustomLog.i(TAG, "$NatHelper : wifiConnected");
			try {
				CustomLog.d(TAG, "$NatHelper : Finding IGD IP.");
				boolean success = findExternalIPAddress();
				if(success == true){
					CustomLog.d(TAG, "$NatHelper : Found IGD IP. "+getIgdIPAddress());
				} else {
					CustomLog.d(TAG, "$NatHelper : Not Found IGD IP.");
				}
			} catch (NullPointerException | IOException | UPNPResponseException e) {
				e.printStackTrace();
				CustomLog.d(TAG, "$NatHelper : "+e.toString());
			}
		}
	}
	
	public void wifiDisconnected(){
		synchronized(this){
			CustomLog.i(TAG, "$NatHelper : wifiDisconnected");
			isFoundIGD = false;
			natForward = false;
			natPorts = null;
			igdIPAddress = null;
			internetGatewayDevices = null;
		}
	}
	
	/**
	 * Runs discovery only when no devices are cached, waiting up to 1000 ms for replies. A
	 * ConnectException or RuntimeException from one device stops the loop there, so later devices
	 * are not tried and the result is false.
	 */
	private boolean findExternalIPAddress() throws NullPointerException, IOException, UPNPResponseException {
		CustomLog.i(TAG, "$NatHelper : findExternalIPAddress");
		if(internetGatewayDevices == null){
			CustomLog.i(TAG, "$NatHelper : InternetGatewayDevice.getDevices");
			try {
				// If discovery fails with ConnectException the array stays null, this call returns
				// false, and the next call searches again.
				internetGatewayDevices = InternetGatewayDevice.getDevices(1000);
			} catch (ConnectException e){
				e.printStackTrace();
			}
		}
		if(internetGatewayDevices != null){
			for(InternetGatewayDevice igd : internetGatewayDevices) {
				try {
					igdIPAddress = igd.getExternalIPAddress();
					// The first device that reports a non-empty external address wins; ports
					// still mapped from before stay listed so that they are removed later.
					if(igdIPAddress != null && igdIPAddress.length() > 0){
						if(natPorts == null) natPorts = new LinkedList<Integer>();
						isFoundIGD = true;
						natForward = true;
						return true;
					}
				} catch (ConnectException e) {
					e.printStackTrace();
					break;
				} catch (RuntimeException e) {
					e.printStackTrace();
					break;
				}
			}
		}
		isFoundIGD = false;
		natForward = false;
		return false;
	}

	public void addNatPortForward(IceCandidate localCandidate){
		CustomLog.d(TAG, "Local Candidate. "+localCandidate.toString());
		boolean foundIGD = isFoundIGD();
		boolean doNatForward = isNatPortForward();
		String candidateIp = null;
		String candidatePort = null;
		String relatedIp = null;
		String relatedPort = null;
		if(doNatForward == true && foundIGD == true){
			// Only server-reflexive candidates carry both a public address and a related local
			// one.
			if(localCandidate.toString().indexOf("typ srflx") > 0){
				// candidate address and port ("a.b.c.d port")
				String regex = "(1|2)?\\d?\\d([.](1|2)?\\d?\\d){3}\\s\\d+";
				Pattern p = Pattern.compile(regex);
				Matcher m = p.matcher(localCandidate.toString());
				if(m.find()){
					String match = m.group(0);
	
					StringTokenizer stk = new StringTokenizer(match);
					if(stk.countTokens() == 2){
						candidateIp = stk.nextToken();
						candidatePort = stk.nextToken();
					}
				}
				
				// related (local) address
				regex = "raddr (1|2)?\\d?\\d([.](1|2)?\\d?\\d){3}";
				p = Pattern.compile(regex);
				m = p.matcher(localCandidate.toString());
				if(m.find()){
					String match = m.group(0);
					StringTokenizer stk = new StringTokenizer(match);
					if(stk.countTokens() == 2){
						stk.nextToken();
						relatedIp = stk.nextToken();
					}
				}
				
				// related (local) port
				regex = "rport \\d+";
				p = Pattern.compile(regex);
				m = p.matcher(localCandidate.toString());
				if(m.find()){
					String match = m.group(0);
					StringTokenizer stk = new StringTokenizer(match);
					if(stk.countTokens() == 2){
						stk.nextToken();
						relatedPort = stk.nextToken();
					}
				}
				
				String applyNatIP = getIgdIPAddress();
				if(applyNatIP != null && candidateIp != null && candidateIp.length() > 0){
					// A mapping is requested only when the STUN-seen address is the one this
					// gateway reports.
					if(candidateIp.equals(applyNatIP)){
						CustomLog.d(TAG, "Need port forward. "+candidateIp+":"+candidatePort+", "+relatedIp+":"+relatedPort);
						try {
							// Both ports must have been parsed, since Integer.parseInt(null)
							// throws NumberFormatException and that is not caught here.
							// An empty remote host lets the mapping forward traffic from any peer.
							addNatPortForward("", Integer.parseInt(candidatePort), relatedIp, Integer.parseInt(relatedPort));
						} catch (IOException | UPNPResponseException e) {
							e.printStackTrace();
							CustomLog.d(TAG, "$NatHelper : "+e.toString());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Asks every cached gateway for the mapping, with lease 0, which UPnP treats as no expiry. The
	 * port is recorded once per gateway that accepts it, so it can appear more than once. The
	 * result is true whenever a gateway was found, even if every request failed.
	 */
	public boolean addNatPortForward (String remoteHost, int externalPort, String internalClient, int internalPort) throws IOException, UPNPResponseException {
		CustomLog.i(TAG, "$NatHelper : addNatPortForward");
		if(isFoundIGD == true && internetGatewayDevices != null){
			for(InternetGatewayDevice igd : internetGatewayDevices) {
				if(igd.addPortMapping("Argo", remoteHost, internalPort, externalPort, internalClient, 0, "UDP")){
					if(natPorts != null){
						natPorts.add(externalPort);
					} else {
						natPorts = new LinkedList<Integer>();
						natPorts.add(externalPort);
					}
					CustomLog.d(TAG, "$NatHelper : Add Port Mapping Success. "+remoteHost + ":" + externalPort+", "+internalClient+":"+internalPort);
				} else {
					CustomLog.d(TAG, "$NatHelper : Add Port Mapping Failed. "+remoteHost + ":" + externalPort+", "+internalClient+":"+internalPort);
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	public void closeInternal(){
		CustomLog.d(TAG, "closeInternal start");
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				synchronized (threadLock) {
					CustomLog.d(TAG, this.hashCode() + ", closeInternal start");
					if (isFoundIGD() == true) {
						try {
							// This is the gateway's external address; each mapping was added with
							// the empty (any) remote host, which removes it again.
							String igdIp = getIgdIPAddress();
							if (igdIp != null && getNatPorts() != null) {
								// Iterates over a copy, so ports added while removal runs do not
								// disturb the loop.
								for (Integer port : new CopyOnWriteArrayList<Integer>(getNatPorts())) {
									CustomLog.d(TAG, "Need remove port forward. "+igdIp + ":" + port);
									removeNatPortForward("", port);
								}
								// If a removal throws, this is skipped and the ports stay listed
								// for a later attempt.
								initNatPorts();
							}
						} catch (IOException | UPNPResponseException e) {
							e.printStackTrace();
							CustomLog.d(TAG, "$NatHelper : "+e.toString());
						}
					}
					CustomLog.d(TAG, this.hashCode() + ", closeInternal end");
					return null;
				}
			}
		}.execute(null, null, null);
	}
	
	/**
	 * The result is true whenever a gateway was found, whatever each device answered; natPorts is
	 * not changed here.
	 */
	public boolean removeNatPortForward(String remoteHost, int externalPort) throws IOException, UPNPResponseException {
		CustomLog.i(TAG, "$NatHelper : removeNatPortForward");
		if(isFoundIGD == true && internetGatewayDevices != null){
			for(InternetGatewayDevice igd : internetGatewayDevices) {
				if(igd.deletePortMapping(remoteHost, externalPort, "UDP")){
					CustomLog.d(TAG, "$NatHelper : Remove Port Mapping Success. "+remoteHost + ":" + externalPort);
				} else {
					CustomLog.d(TAG, "$NatHelper : Remove Port Mapping Failed. "+remoteHost + ":" + externalPort);
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	public String getIgdIPAddress(){
		return igdIPAddress;
	}
	
	/**
	 * Forgets the recorded ports without removing their mappings from the gateway.
	 */
	public void initNatPorts(){
		natPorts = null;
	}
	
	public LinkedList<Integer> getNatPorts(){
		return natPorts;
	}
	
	public int getNatPortsSize(){
		if(natPorts == null){
			return 0;
		} else {
			return natPorts.size();
		}
	}
	
	public boolean isFoundIGD(){
		return isFoundIGD;
	}
	
	public boolean isNatPortForward(){
		return natForward;
	}
}
