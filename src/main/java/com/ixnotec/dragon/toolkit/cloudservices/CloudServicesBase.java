package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * The skeleton of a {@link CloudServices} implementation. Subclasses will have to implement
 * {@link #createCommandContext(Transaction)} and {@link #canStartTransaction()}.
 *
 * @hide
 */
abstract class CloudServicesBase extends CloudServices {

	private final Queue<Transaction> _transactionQueue;
	private Transaction _currentTransaction;
	protected final NMTHandler _mainThreadHandler;
	private boolean _isReleased;

	/**
	 *
	 * @param defaultHandler is the default handler to post transactions to.
	 */
	CloudServicesBase(NMTHandler defaultHandler) {
		Logger.debug(this, "CloudServicesBase() " +
				"mainThreadHandler:" + defaultHandler);

		// Without a handler, a new HandlerOem is used for all posted work.
		_mainThreadHandler = defaultHandler != null ? defaultHandler : new HandlerOem();
		_transactionQueue = new LinkedList<Transaction>();
	}

	/**
	 * Releases the object references and resources used by the <code>CloudServicesBase</code> class. This method
	 * cancels the current transaction and all queued transactions.
	 */
	@Override
	public void release() {
		Logger.debug(this, "release()");
		// A second release() fails this state check.
		Checker.checkState(this, !_isReleased);
		_isReleased = true;

		/* copy _transactionQueue so the transactions can be cancelled after the queue is cleared
		 */
		ArrayList<Transaction> transactionList = new ArrayList<Transaction>(_transactionQueue.size());
		transactionList.addAll(_transactionQueue);
		_transactionQueue.clear();
		// The running transaction is cancelled before the queued ones.
		if(_currentTransaction != null) {
			_currentTransaction.cancel();
			_currentTransaction = null;
		}
		for(Transaction t : transactionList) {
			t.cancel();
		}
	}

	/**
	 * Adds a {@link Transaction} to the transaction queue.
	 *
	 * @param transaction the {@link Transaction} to be queued.
	 * @param priority the priority to set the injected transaction to.
	 */

	@Override
	public void addTransaction(final Transaction transaction, final int priority) {
		Checker.checkArgForNull("transaction", transaction);
		// Queue changes happen on the handler's looper, so a call after release() fails when the
		// posted runnable runs, not at call time.
		_mainThreadHandler.postToLooper(new Runnable() {

			@Override
			public void run() {
				Checker.checkState(this, !_isReleased);
				transaction.transactionAdded();
				transaction.setPriority(priority);
				addTransactionWithPriority(transaction);
				transaction.monitorTransaction(new Transaction.InternalListener() {

					@Override
					public void onReadyToStart(Transaction t) {
						// Only the head of the queue may start; a ready transaction behind one
						// that is not ready keeps waiting.
						if((!_transactionQueue.isEmpty()) && _transactionQueue.peek() == t) {
							startNextTransaction();
						}
					}

					@Override
					public void onFinished(Transaction t) {
						t.monitorTransaction(null);
						// Protect against onFinished() on a dequeued transaction
						if(_currentTransaction == t) {
							_currentTransaction = null;
						} else {
							// A transaction that finishes before starting is simply removed from
							// the queue.
							_transactionQueue.remove(t);
						}
						startNextTransaction();
					}
				});
				startNextTransaction();
			}
		});
	}

	private void addTransactionWithPriority(Transaction newTransaction) {

		LinkedList<Transaction> queue;
		// The cast holds because the constructor always creates a LinkedList.
		queue = (LinkedList<Transaction>) this._transactionQueue;

		for(int offset=0;offset<queue.size();offset++) {
			Transaction transaction = queue.get(offset);

			// Strictly greater keeps equal priorities in arrival order. For example, with queue
			// priorities [5,3,3], a new 3 lands at index 3 and a new 4 at index 1.
			if(newTransaction.getPriority() > transaction.getPriority()) { //if the priority of newTransaction is higher than other transaction, add at current of iteration
				queue.add(offset,newTransaction);
				return;
			}
		}
		queue.add(newTransaction); //if queue is empty or the lowest available priority, add to end of queue.
	}

	/**
	 * Gets the transaction count.
	 * @see CloudServices
	 */
	@Override
	public int getTransactionCount() {
		// The running transaction counts as one.
		int transactionCount = _transactionQueue.size();
		if (_currentTransaction != null)
			transactionCount++;
		return transactionCount;
	}

	@Override
	public Transaction currentTransaction() {
		return _currentTransaction;
	}

	/** Called when the connection state changes; tries to start the next transaction. */
	protected void connectionStateChanged() {
		startNextTransaction();
	}

	private void startNextTransaction() {
		// At most one transaction runs at a time; the next starts only after onFinished clears the
		// current one.
		if((_currentTransaction == null) && canStartTransaction() && !_transactionQueue.isEmpty() &&
				_transactionQueue.peek().isReadyToStart()) {
			_currentTransaction = _transactionQueue.remove();

			CommandContext ctx = createCommandContext(_currentTransaction);
			// The listener hears of the start before start() runs.
			_currentTransaction.getListener().onTransactionStarted(_currentTransaction);
			_currentTransaction.start(ctx);
		}
	}

	/** Return this object's main thread handler */
	@Override
	public NMTHandler getMainThreadHandler() {
		return _mainThreadHandler;
	}

	/** A subclass implements this method and tells us if we should proceed. */
	protected abstract boolean canStartTransaction();

	/** A subclass implements this method. */
	protected abstract CommandContext createCommandContext(Transaction newTransaction);
}
