/*
 * Runs a TLS listener on one port and copies what each accepted client sends into a
 * SslToIpBridgeThread tied to a TCP port. run first builds an SSLContext from a PKCS12 key store
 * and broadcasts whether the certificates are valid. If a trust store is given, the server also
 * demands client certificates. It then binds the server socket and serves one client at a time: it
 * wraps the client's streams in the public m_os/m_is fields, starts a bridge thread that receives
 * this instance, and forwards incoming bytes until either side ends. Clearing the volatile
 * m_socketRunning flag from another thread ends every loop, and short socket timeouts make the
 * loops recheck it.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alnolix.pclutilities.SslObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

/**
 *Classe de Thread secondaire d'attente de connexions client dans la cas où la certification client est utilisée.
 */
class SslServerThread extends Thread {

	/**
	 * Port the listening socket binds on all local addresses; it also tags every log line.
	 */
	int m_sslPort;
	/**
	 * Port handed to each SslToIpBridgeThread.
	 */
	private int m_tcpPort;

	//Crée une nouvelle socket Serveur SSL, attend les connexions des clients. Instance classe chargée
	//du pont Socket SSL vers Socket TCP, et connecte les tubes entre les Sockets associées
	SSLServerSocket m_sslServerSocket = null;
	//connected client
	SSLSocket m_sslSocket = null;

	//output/input streams bridge client
	public DataOutputStream m_os;
	/**
	 * Both streams are public, and this instance is passed to each bridge thread; they are
	 * replaced for every accepted client and closed by closeStreams.
	 */
	public DataInputStream m_is;

	/**
	 * Used only to send the certificate status broadcasts.
	 */
	Context m_context;
	//parameters
	private SslObject m_sslKeyStore;
	/**
	 * When null, sslContext.init gets no trust managers and client authentication is not required.
	 */
	private SslObject m_sslTrustStore;
	/**
	 * Null until initSslContext succeeds; createSslServerSocket dereferences it, so it must run
	 * afterwards.
	 */
	private SSLServerSocketFactory m_factory;
	/**
	 * True exactly when a trust store was given; applied through setNeedClientAuth before bind.
	 */
	private boolean m_mutualAuthentication;


	//Boolean de contrôle du Thread de SslServerThreads.
	private volatile Boolean m_socketRunning = true;

	//Getter du Boolean de contrôle du Thread de SslServerThreads.
	public Boolean getSocketRunning() {
		return m_socketRunning;
	}

	//Setter du Boolean de contrôle du Thread de SslServerThreads.
	public void setSocketRunning(Boolean _socketRunning) {
		// Passing false makes the bind-retry, accept and read loops exit at their next check. That
		// comes within about one second while waiting for a client, and within about five seconds
		// while a client is idle.
		m_socketRunning = _socketRunning;
	}

	public SslServerThread(Context context, SslObject sslKeyStore, int sslPort, int tcpPort, SslObject trustStore) {
		m_context = context;
		m_sslKeyStore = sslKeyStore;
		m_sslTrustStore = trustStore;
        if (null != trustStore) {
            m_mutualAuthentication = true;
        } else {
            m_mutualAuthentication = false;
        }
		m_factory = null;
		m_sslPort = sslPort;
		m_tcpPort = tcpPort;
	}

/*******************************************************************************
 *  init ssl context
 ******************************************************************************/
	private boolean initSslContext() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore ks = KeyStore.getInstance("PKCS12");
            FileInputStream fis = null;
            try { 
                fis = new FileInputStream(m_sslKeyStore.getPath());
                // The same password opens the store and its private keys.
                ks.load(fis, m_sslKeyStore.getPassword().toCharArray());
                kmf.init(ks, m_sslKeyStore.getPassword().toCharArray());

                // Controle de la date du certificat
                Enumeration<String> aliases = ks.aliases();
                X509Certificate cert;
                // Checks each alias's certificate against the current time, and the first expired
                // or not-yet-valid one throws. An alias without a certificate makes getCertificate
                // return null, so checkValidity throws NullPointerException, which is handled
                // below as a corrupt store. The do-while calls nextElement before any check, so it
                // expects at least one alias.
                do {
                    cert = (X509Certificate) ks.getCertificate(aliases.nextElement());
                    cert.checkValidity();
                } while (aliases.hasMoreElements());

                fis.close();
            } catch (FileNotFoundException e) {  // certificat inexistant
				if (fis != null) {
					fis.close();
				}
				notifyNoSSLValidation();
				throw new Exception(e);
			} catch (KeyStoreException cne) { // certificat corrompu
				if (fis != null) {
					fis.close();
				}
				notifyNoSSLValidation();
				throw new Exception(cne);
			} catch (CertificateNotYetValidException cnye) { // date non valide
				if (fis != null) {
					fis.close();
				}
				notifyNoSSLValidation();
                throw new Exception(cnye);
			} catch (CertificateExpiredException cee) { // date non valide
				if (fis != null) {
					fis.close();
				}
				notifyNoSSLValidation();
				throw new Exception(cee);
			} catch (java.lang.NullPointerException npe) { // certificat corrompu
				if (fis != null) {
					fis.close();
				}
				notifyNoSSLValidation();
                throw new Exception(npe);
			} catch (Exception e) {
                throw new Exception(e);
            }

            X509TrustManager[] tms = null;
            // Only with a trust store: its file stream is given to PCLTrustManager and closed as
            // soon as that constructor returns.
            if (null != m_sslTrustStore) {
                FileInputStream tfis = new FileInputStream(m_sslTrustStore.getPath());
                tms = new X509TrustManager[1];
                tms[0] = new PCLTrustManager(tfis);
                tfis.close();
            }

			KeyManager[] km = kmf.getKeyManagers();
			// A null trust manager array makes SSLContext use the platform's default trust
			// managers.
			sslContext.init(km, tms, new SecureRandom());
			m_factory = sslContext.getServerSocketFactory();
		} catch (Exception e) {
			PclService.PclLog.e("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) initSslContext Exception: ", m_sslPort) + Log.getStackTraceString(e));
			return false;
		}
		// VALID is broadcast only after the factory is ready; every failure path returns before
		// this.
		notifySSLValidation();
		return true;
	}

	// envoi notification de l'échec de validation du couple certif propre du TPE/clé privée du client
	public void notifyNoSSLValidation() {
		PclService.PclLog.w("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) notifyNoSSLValidation", m_sslPort));
        // fire intent
        final String CUSTOM_INTENT = "com.alnolix.pclservice.intent.action.SSL_CERTIFICATE_READ";
        // Carries the ssl_certificate extra set to INVALID; notifySSLValidation sends the same
        // action with VALID.
        Intent i = new Intent();
        i.setAction(CUSTOM_INTENT);
        i.putExtra("ssl_certificate", "INVALID");
        m_context.sendBroadcast(i);
    }

	// envoi notification de la validation du couple certif propre du TPE/clé privée du client
	public void notifySSLValidation() {
		PclService.PclLog.w("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) notifySSLValidation", m_sslPort));
		// fire intent
		final String CUSTOM_INTENT = "com.alnolix.pclservice.intent.action.SSL_CERTIFICATE_READ";
		Intent i = new Intent();
		i.setAction(CUSTOM_INTENT);
		i.putExtra("ssl_certificate", "VALID");
		m_context.sendBroadcast(i);
	}

	/******************************************************* création de la socket bloquante *******************************************/
	//Créé un SslServerSocket attente et acceptation d'un client. Renvoie true si success.
	private boolean createSslServerSocket() {
		// Retries only on BindException, once per second, while running. It returns false if
		// stopped before a bind succeeds or on any other error.
		while (m_socketRunning) {
			PclService.PclLog.d("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) CREATE sslServerSocket", m_sslPort));
			try {
				// Created unbound so the options below take effect before bind.
				m_sslServerSocket = (SSLServerSocket) m_factory.createServerSocket();
				// Limits the listener to TLS 1.0, 1.1 and 1.2.
				m_sslServerSocket.setEnabledProtocols(new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"});
				m_sslServerSocket.setNeedClientAuth(m_mutualAuthentication); // Doit etre appele avant bind()
				m_sslServerSocket.setReuseAddress(true);
				// accept waits at most one second, so run's accept loop can recheck
				// m_socketRunning.
				m_sslServerSocket.setSoTimeout(1000);
				m_sslServerSocket.bind(new InetSocketAddress(m_sslPort));
				return true;
			} catch (BindException be) { // port occupé : fermeture puis nouvel essai
				PclService.PclLog.e("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) createSslServerSocket BindException: ", m_sslPort) + Log.getStackTraceString(be));
				try {
					// Closes the failed socket so each retry starts from a freshly created one.
					if (m_sslServerSocket != null) {
						m_sslServerSocket.close();
					}
				} catch (IOException ioe) {
					PclService.PclLog.e("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) IOException: ", m_sslPort) + Log.getStackTraceString(ioe));
				}
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					// An interrupted sleep is only printed; the loop still retries while running.
					e.printStackTrace();
				}
			} catch (Exception e) {
				PclService.PclLog.e("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) createSslServerSocket Exception: ", m_sslPort) + Log.getStackTraceString(e));
				return false;
			}
		}
		
		return false;
	}

    /******************************************************* fermeture de la socket bloquante *******************************************/
    private void closeSocket() {
        try {
            // After close the field stays non-null; run reassigns it on the next accept.
            if (m_sslSocket != null) {
                PclService.PclLog.d("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) CLOSE sslSocket", m_sslPort));
                m_sslSocket.close();
            }
        } catch (IOException ioe) {
            PclService.PclLog.e("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) IOException: ", m_sslPort) + Log.getStackTraceString(ioe));
        }
    }

	/***************************************************** fermeture des streams de la socket bloquante *********************************/
	private void closeStreams() {
		try {
			if (m_os != null) {
				PclService.PclLog.d("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) CLOSE os", m_sslPort));
				m_os.close();
			}
		} catch (IOException ioe3) {
			PclService.PclLog.e("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) IOException: ", m_sslPort) + Log.getStackTraceString(ioe3));
		}
		try {
			if (m_is != null) {
				PclService.PclLog.d("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) CLOSE is", m_sslPort));
				m_is.close();
			}
		} catch (IOException ioe4) {
			PclService.PclLog.e("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) IOException", m_sslPort) + Log.getStackTraceString(ioe4));
		}
	}

    /******************************************************* fermeture des streams et de la socket bloquantes *******************************************/
    private void clean() {
        // Closes the client streams, then the client socket, then the listening socket. run calls
        // this once, after its accept loop ends either through the flag or through an accept
        // error.
        closeStreams();

        closeSocket();

        try {
            if (m_sslServerSocket != null) {
                PclService.PclLog.d("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) CLOSE sslServerSocket", m_sslPort));
                m_sslServerSocket.close();
            }
        } catch (IOException ioe) {
            PclService.PclLog.e("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) IOException", m_sslPort) + Log.getStackTraceString(ioe));
        }
    }
	
	
/*******************************************************************************
 *  Socket server: get socket, emission on socket, réception via socket,
 *   close client, ...
/*******************************************************************************/
	/******************************************************* run in SslServerThread *******************************************/
	@Override
	public void run() {
		PclService.PclLog.d("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) START THREAD", m_sslPort));

        // The SSL context must exist before createSslServerSocket uses m_factory. Either failure
        // ends the thread without entering the accept loop.
        if (!initSslContext()) {
            PclService.PclLog.e("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) STOP due to unrecoverable error", m_sslPort));
            return;
        }

        if (!createSslServerSocket()) {
            PclService.PclLog.e("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) STOP due to unrecoverable error", m_sslPort));
            return;
        }

		// Create and run the bridge until destroyed
		while (m_socketRunning) {
			/******************************************************* Attente d'une connection de la part d'un client *******************************************/
			try {
				// One client at a time: the next accept happens only after this client's read loop
				// ends.
				m_sslSocket = (SSLSocket) m_sslServerSocket.accept();
			}
			catch (SocketTimeoutException  ste) {
				// The one-second accept timeout only loops back to recheck m_socketRunning; any
				// other accept error leaves the loop and goes to clean.
				continue;
			} catch (Exception e) {
				PclService.PclLog.e("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
				break;
			}
			PclService.PclLog.d("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) ACCEPTED", m_sslPort));
			
			/******************************************************* Encapsulation des flux de sortie/entrée du client *******************************************/
			try {
				// A five-second read timeout lets the read loop below notice the flag or a
				// finished bridge thread while the client sends nothing.
				m_sslSocket.setSoTimeout(5 * 1000);
				m_os = new DataOutputStream(m_sslSocket.getOutputStream());
				m_is = new DataInputStream(m_sslSocket.getInputStream());
			} catch (SSLHandshakeException e) {
				PclService.PclLog.e("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
				notifyNoSSLValidation();
				closeStreams();
				closeSocket();
				try {
					sleep(1000);
				} catch (InterruptedException e1) {
					Log.e("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) Exception", m_sslPort), e1);
				}
				continue;
			} catch (Exception e) {
				PclService.PclLog.e("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
				closeStreams();
				closeSocket();
				try {
					sleep(1000);
				} catch (InterruptedException e1) {
					Log.e("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) Exception", m_sslPort), e1);
				}
				continue;
			}

			/******************************************************* Création du pont et Lancement le Thread de data de réception et emission *******************************************/
			PclService.PclLog.d("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) START BRIDGE on port %d", m_sslPort, m_tcpPort));
			// The bridge gets the TCP port and this instance with its public streams.
			SslToIpBridgeThread bridgeThread = new SslToIpBridgeThread(m_tcpPort, this);
			bridgeThread.start();
			
			/******************************************************* Boucle bloquante en lecture de la donnée récue par la socket SSL *************************************/
			while (m_socketRunning) {
				// Leaves the client loop once the bridge thread has ended. This path closes
				// nothing here, and the outer loop goes back to accept.
				if (null == m_sslSocket || !bridgeThread.isAlive()) {
					break;
				}
				// Reads up to 1024 bytes per call; for example, 300 received bytes are written as
				// one 300-byte chunk to the bridge's output stream.
				byte[] buffer = new byte[1024];
				int len = 0;
				try {
					len = m_is.read(buffer);
					// A return of -1 means the client closed the stream; throwing routes that case
					// to the same teardown as a read error.
					if (len < 0) {
						PclService.PclLog.d("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) READ len=%d", m_sslPort, len));
						throw new Exception();
					}
					//écriture du buffer de la socket ssl dans la socket tcp
					if (bridgeThread.m_os != null) {
						if (len > 0) {
							bridgeThread.m_os.write(buffer, 0, len);
						}
					}
				} 
				catch (SocketTimeoutException  ste) {
					// An idle client only sends control back to the loop head to recheck the flag
					// and the bridge.
					continue;
				}
				catch (Exception e) {
					PclService.PclLog.e("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
					// Closes the bridge's input stream and interrupts the bridge thread. It then
					// closes this client's streams and socket before the outer loop accepts the
					// next client.
					try {
						if (bridgeThread.m_is != null) {
							bridgeThread.m_is.close();
						}
					} 
					catch (Exception ex) {
						PclService.PclLog.e("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(ex));
					}
					PclService.PclLog.d("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) INTERRUPT bridgeThread", m_sslPort));
					bridgeThread.interrupt();
					closeStreams();
			        closeSocket();
				
					break;
				}
			}
			PclService.PclLog.d("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) STOP BRIDGE", m_sslPort));			
		}
		
/******************************************************* Fermeture des flux/socket/socketServer *******************************************/
		clean();
		
		PclService.PclLog.d("PCLSERVICELIB_2.10.00", getClass().getName() + String.format("(%d) STOP THREAD", m_sslPort));
	}
	
}
