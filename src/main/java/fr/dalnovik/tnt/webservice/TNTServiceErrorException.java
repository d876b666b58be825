/*
 * Checked exception for failed service calls: the message form carries an HTTP status and the
 * cause form wraps an I/O error.
 */
package fr.dalnovik.tnt.webservice;

/**
 * Thrown by HttpPostRequest when the service can't be reached or answers with an error status.
 */
public class TNTServiceErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public TNTServiceErrorException(String message) {
		super(message);
	}

	public TNTServiceErrorException(Throwable cause) {
		super(cause);
	}
}
