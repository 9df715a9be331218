/*
 * Declares a Binder IPC contract for a fingerprint service covering listener registration,
 * enrollment, identification, status queries and shutdown, and each call can fail with
 * RemoteException. FingerprintServiceStub is the server side: a concrete service extends it, and
 * its onTransact turns each incoming transaction code back into a call on that service's methods.
 * Its nested Proxy is the client side, which packs the arguments into a Parcel and sends them
 * through a remote IBinder. asInterface chooses between the two, returning a local object directly
 * and wrapping any other binder in a Proxy. Proxy and onTransact must agree on each method's code
 * and on the order of the fields written and read, so changing only one side corrupts the call.
 */
package com.lanmelix.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface FingerprintService extends IInterface {
	/**
	 * Listeners cross the process boundary as binders, and Proxy sends a null listener as a null
	 * binder.
	 */
	boolean hasListener(FingerprintListener listener)
			throws RemoteException;

	void registerListener(FingerprintListener listener)
			throws RemoteException;

	void unregisterListener(FingerprintListener listener)
			throws RemoteException;

	void clearListener(FingerprintListener listener)
			throws RemoteException;

	/**
	 * The int is carried through unchanged, written after the listener binder.
	 */
	void startEnroll(FingerprintListener listener, int i)
			throws RemoteException;

	void cancelEnroll(FingerprintListener listener, int i)
			throws RemoteException;

	/**
	 * The whole int array is sent along with the listener; stopIdentify uses the same layout but
	 * also returns a result.
	 */
	void startIdentify(FingerprintListener listener,
			int ai[]) throws RemoteException;

	boolean stopIdentify(FingerprintListener listener,
			int ai[]) throws RemoteException;

	void cancel() throws RemoteException;

	int[] getFingerIds(FingerprintListener listener)
			throws RemoteException;

	boolean isAvailable() throws RemoteException;

	boolean isBusy() throws RemoteException;

	boolean isAuthorized(String s) throws RemoteException;

	void release() throws RemoteException;

	/**
	 * Implements none of the service methods itself, only their wire dispatch, so a subclass must
	 * supply the behaviour.
	 */
	abstract class FingerprintServiceStub extends Binder
			implements
				FingerprintService {
		public FingerprintServiceStub() {
			// Registers this object under the descriptor so that asInterface, through
			// queryLocalInterface, can hand it back directly to callers in the same process and
			// skip parceling.
			attachInterface(this, "com.fingerprints.service.IFingerprintService");
		}

		/**
		 * Each method follows one pattern: obtain a request and a reply parcel, write the
		 * interface token and then the arguments, transact synchronously with flags 0, rethrow any
		 * remote failure through readException, read the result, and recycle both parcels in
		 * finally so they go back to the pool even when the call throws.
		 */
		private static class Proxy implements FingerprintService {

			@Override
			public boolean hasListener(FingerprintListener listener)
					throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					// The token must be written first, because every onTransact case calls
					// enforceInterface before it reads any argument.
					parcel.writeInterfaceToken("com.fingerprints.service.IFingerprintService");
					// The stub side reads this back with readStrongBinder and converts it with
					// ListenerStub.asInterface.
					parcel.writeStrongBinder(listener != null
							? listener.asBinder()
							: null);
					// Code 1 is matched by case 1 in onTransact, which replies with a no-exception
					// header followed by an int.
					mRemote.transact(1, parcel, parcel1, 0);
					// This must come before readInt because the reply begins with the exception
					// header; if the service threw, the exception is rethrown here and no result
					// is read.
					parcel1.readException();
					// Booleans travel as ints: the stub writes 1 or 0, and any nonzero value reads
					// as true.
					return parcel1.readInt() != 0;
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
			}

			@Override
			public void registerListener(FingerprintListener listener)
					throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.fingerprints.service.IFingerprintService");
					parcel.writeStrongBinder(listener != null
							? listener.asBinder()
							: null);
					// Codes do not follow the order of declaration: registerListener uses 6 and
					// unregisterListener uses 7, while clearListener uses 14.
					mRemote.transact(6, parcel, parcel1, 0);
					// No result follows, but this still rethrows any exception the service raised.
					parcel1.readException();
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
			}

			@Override
			public void unregisterListener(
					FingerprintListener listener)
					throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.fingerprints.service.IFingerprintService");
					parcel.writeStrongBinder(listener != null
							? listener.asBinder()
							: null);
					mRemote.transact(7, parcel, parcel1, 0);
					parcel1.readException();
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
			}

			@Override
			public void clearListener(FingerprintListener listener)
					throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.fingerprints.service.IFingerprintService");
					parcel.writeStrongBinder(listener != null
							? listener.asBinder()
							: null);
					mRemote.transact(14, parcel, parcel1, 0);
					parcel1.readException();
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
			}

			@Override
			public void startEnroll(FingerprintListener listener,
					int i) throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.fingerprints.service.IFingerprintService");
					parcel.writeStrongBinder(listener != null
							? listener.asBinder()
							: null);
					// Written after the binder, matching case 2, which calls readStrongBinder
					// before readInt.
					parcel.writeInt(i);
					mRemote.transact(2, parcel, parcel1, 0);
					parcel1.readException();
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
			}

			@Override
			public void cancelEnroll(FingerprintListener listener,
					int i) throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.fingerprints.service.IFingerprintService");
					parcel.writeStrongBinder(listener != null
							? listener.asBinder()
							: null);
					parcel.writeInt(i);
					// cancelEnroll uses code 3 with the same layout as startEnroll, binder first
					// and then the int.
					mRemote.transact(3, parcel, parcel1, 0);
					parcel1.readException();
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
			}

			@Override
			public void startIdentify(FingerprintListener listener,
					int ai[]) throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.fingerprints.service.IFingerprintService");
					parcel.writeStrongBinder(listener != null
							? listener.asBinder()
							: null);
					// writeIntArray writes the length and then the elements, and the stub rebuilds
					// the array with createIntArray.
					parcel.writeIntArray(ai);
					mRemote.transact(4, parcel, parcel1, 0);
					parcel1.readException();
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
			}

			@Override
			public boolean stopIdentify(FingerprintListener listener,
					int ai[]) throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.fingerprints.service.IFingerprintService");
					parcel.writeStrongBinder(listener != null
							? listener.asBinder()
							: null);
					parcel.writeIntArray(ai);
					mRemote.transact(5, parcel, parcel1, 0);
					parcel1.readException();
					// stopIdentify is the only identify call that returns a value, read like every
					// other boolean reply.
					return parcel1.readInt() != 0;
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
			}

			@Override
			public void cancel() throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.fingerprints.service.IFingerprintService");
					// Only the token is sent, because cancel takes no arguments.
					mRemote.transact(12, parcel, parcel1, 0);
					parcel1.readException();
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
			}

			@Override
			public int[] getFingerIds(FingerprintListener listener)
					throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.fingerprints.service.IFingerprintService");
					parcel.writeStrongBinder(listener != null
							? listener.asBinder()
							: null);
					mRemote.transact(8, parcel, parcel1, 0);
					parcel1.readException();
					// createIntArray builds a new array from the length and elements that case 8
					// wrote with writeIntArray.
					return parcel1.createIntArray();
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
			}

			@Override
			public boolean isAvailable() throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.fingerprints.service.IFingerprintService");
					mRemote.transact(10, parcel, parcel1, 0);
					parcel1.readException();
					return parcel1.readInt() != 0;
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
			}

			@Override
			public boolean isBusy() throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.fingerprints.service.IFingerprintService");
					mRemote.transact(11, parcel, parcel1, 0);
					parcel1.readException();
					return parcel1.readInt() != 0;
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
			}

			@Override
			public boolean isAuthorized(String s) throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.fingerprints.service.IFingerprintService");
					// The string is the only argument, and case 9 reads it back with readString.
					parcel.writeString(s);
					mRemote.transact(9, parcel, parcel1, 0);
					parcel1.readException();
					return parcel1.readInt() != 0;
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
			}

			@Override
			public void release() throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel1 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.fingerprints.service.IFingerprintService");
					// Code 13 maps to release; this proxy keeps no local state, so the call only
					// forwards.
					mRemote.transact(13, parcel, parcel1, 0);
					parcel1.readException();
				} finally {
					parcel1.recycle();
					parcel.recycle();
				}
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Set once in the constructor and used as the transaction target by every proxy
			 * method.
			 */
			private IBinder mRemote;

			Proxy(IBinder ibinder) {
				mRemote = ibinder;
			}
		}

		/**
		 * For example, a binder from this process that was created by a FingerprintServiceStub
		 * returns that stub itself, while a binder from another process gets a new Proxy on each
		 * call, and null yields null.
		 */
		public static FingerprintService asInterface(IBinder ibinder) {
			if (ibinder == null)
				return null;
			IInterface iinterface = ibinder.queryLocalInterface("com.fingerprints.service.IFingerprintService");
			if (iinterface != null
					&& (iinterface instanceof FingerprintService))
				return (FingerprintService) iinterface;
			else
				return new Proxy(ibinder);
		}

		@Override
		public boolean onTransact(int code, Parcel parcel, Parcel parcel1, int flags)
				throws RemoteException {
			// Each case checks the token, reads the arguments in the order the Proxy wrote them,
			// calls the subclass method, and writes the no-exception header before any result.
			switch (code) {
				case INTERFACE_TRANSACTION :
					// Answers the standard descriptor query without an exception header, as Binder
					// expects.
					parcel1.writeString("com.fingerprints.service.IFingerprintService");
					return true;
				case 1 :
					parcel.enforceInterface("com.fingerprints.service.IFingerprintService");
					// The reply carries the result as 1 or 0 after the header, which the Proxy
					// reads with readInt() != 0.
					boolean registered = hasListener(FingerprintListener.ListenerStub.asInterface(parcel.readStrongBinder()));
					parcel1.writeNoException();
					parcel1.writeInt(registered ? 1 : 0);
					return true;
				case 2 :
					parcel.enforceInterface("com.fingerprints.service.IFingerprintService");
					startEnroll(
							FingerprintListener.ListenerStub.asInterface(parcel.readStrongBinder()),
							parcel.readInt());
					parcel1.writeNoException();
					return true;
				case 3 :
					parcel.enforceInterface("com.fingerprints.service.IFingerprintService");
					cancelEnroll(
							FingerprintListener.ListenerStub.asInterface(parcel.readStrongBinder()),
							parcel.readInt());
					parcel1.writeNoException();
					return true;
				case 4 :
					parcel.enforceInterface("com.fingerprints.service.IFingerprintService");
					startIdentify(
							FingerprintListener.ListenerStub.asInterface(parcel.readStrongBinder()),
							parcel.createIntArray());
					parcel1.writeNoException();
					return true;
				case 5 :
					parcel.enforceInterface("com.fingerprints.service.IFingerprintService");
					boolean stopped = stopIdentify(
							FingerprintListener.ListenerStub.asInterface(parcel.readStrongBinder()),
							parcel.createIntArray());
					parcel1.writeNoException();
					parcel1.writeInt(stopped ? 1 : 0);
					return true;
				case 6 :
					parcel.enforceInterface("com.fingerprints.service.IFingerprintService");
					registerListener(FingerprintListener.ListenerStub.asInterface(parcel.readStrongBinder()));
					parcel1.writeNoException();
					return true;
				case 7 :
					parcel.enforceInterface("com.fingerprints.service.IFingerprintService");
					unregisterListener(FingerprintListener.ListenerStub.asInterface(parcel.readStrongBinder()));
					parcel1.writeNoException();
					return true;
				case 8 :
					parcel.enforceInterface("com.fingerprints.service.IFingerprintService");
					// The array is written back with writeIntArray so that Proxy.getFingerIds can
					// rebuild it.
					int fingerIds[] = getFingerIds(FingerprintListener.ListenerStub.asInterface(parcel.readStrongBinder()));
					parcel1.writeNoException();
					parcel1.writeIntArray(fingerIds);
					return true;
				case 9 :
					parcel.enforceInterface("com.fingerprints.service.IFingerprintService");
					// isAuthorized is the only call that carries a string, and it sends no
					// listener.
					boolean authorized = isAuthorized(parcel.readString());
					parcel1.writeNoException();
					parcel1.writeInt(authorized ? 1 : 0);
					return true;
				case 10 :
					parcel.enforceInterface("com.fingerprints.service.IFingerprintService");
					boolean available = isAvailable();
					parcel1.writeNoException();
					parcel1.writeInt(available ? 1 : 0);
					return true;
				case 11 :
					parcel.enforceInterface("com.fingerprints.service.IFingerprintService");
					boolean busy = isBusy();
					parcel1.writeNoException();
					parcel1.writeInt(busy ? 1 : 0);
					return true;
				case 12 :
					parcel.enforceInterface("com.fingerprints.service.IFingerprintService");
					cancel();
					parcel1.writeNoException();
					return true;
				case 13 :
					parcel.enforceInterface("com.fingerprints.service.IFingerprintService");
					release();
					parcel1.writeNoException();
					return true;
				case 14 :
					parcel.enforceInterface("com.fingerprints.service.IFingerprintService");
					clearListener(FingerprintListener.ListenerStub.asInterface(parcel.readStrongBinder()));
					parcel1.writeNoException();
					return true;
			}
			// Any other code, including Binder's own system transactions, falls through to the
			// default handling.
			return super.onTransact(code, parcel, parcel1, flags);
		}
	}
}
