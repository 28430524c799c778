/*
 * Wraps each task of a remote XML-over-HTTP API in one static method that returns a typed response
 * object. Each method fills a BasicApiCall with named Params, with "Task" added first. It hands
 * the call and a target URL to APIConnector.execute and maps the result: a 200 status has its body
 * parsed by XmlParser into a Document for the response constructor, any other status becomes that
 * code plus the status line, a null HTTP response becomes code 0 with a connection message, and an
 * exception caught inside the method becomes an exception message. Account, dashboard and sharing
 * tasks go to the controller URL held in a static field that setController can replace. Listing,
 * moving, removing, creating folders and searching go to a storage URL the caller supplies.
 */
package com.ixnonix.app.api;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.R;
import com.ixnonix.app.api.call.BasicApiCall;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.api.response.CheckAccountStatusResponse;
import com.ixnonix.app.api.response.CreateAccountResponse;
import com.ixnonix.app.api.response.FileserversResponse;
import com.ixnonix.app.api.response.GetAccountInfoResponse;
import com.ixnonix.app.api.response.GetDashboardLocationResponse;
import com.ixnonix.app.api.response.GetDashboardResponse;
import com.ixnonix.app.api.response.ListResponse;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.api.response.LogoutResponse;
import com.ixnonix.app.api.response.PermissionResponse;
import com.ixnonix.app.https.ResponseHelper;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.EditAccount;
import com.ixnonix.app.types.FileFolderLink;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.InviteUser;
import com.ixnonix.app.xml.XmlParser;

import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;

/**
 * Has no instance state: every member is static, and the only shared state is the controller URL
 * in ctrller. Each controller-bound method reads that field at the moment it runs, so a
 * setController call changes the target of every later call.
 */
public class APIController {

	/**
	 * Starts as the default controller URL from the ctrller_url resource, read once when the class
	 * is initialized, so IxnonixApplication.getContext() must already return a usable context by
	 * then. setController can overwrite it, and BasicLogon also sends its current value as the
	 * Server parameter.
	 */
	private static String ctrller = IxnonixApplication.getContext()
			.getApplicationContext().getResources()
			.getString(R.string.ctrller_url);

	/** This is the basic empty logon call, sending only the "Logon" task.
	 * @return (LogonResponse) the response of the logon call
	 */
	public static LogonResponse Logon() {
		// The call carries only the Task parameter, so the server sees a logon with no account
		// details. The result goes through the same execute-and-handle path as the other
		// overloads.
		BasicApiCall call = buildLogonEmptyCallParams();
		return Logon(call);
	}
	/**
	 * Email and password variant: the call carries Task, Email and Password and is executed
	 * against the controller URL by Logon(BasicApiCall).
	 */
	public static LogonResponse Logon(String email, String password) {
		BasicApiCall call = buildLogonCallParams(email, password);
		return Logon(call);
	}

	/**
	 * Unlike Logon(email, password), this sends the user name as Account and adds a Server
	 * parameter holding the controller URL current at call time. After setController with a
	 * non-empty server, for example, that is the formatted URL rather than the default.
	 */
	public static LogonResponse BasicLogon(String email, String password) {
		BasicApiCall call = buildLogonBasicAuthCallParams(email, password, ctrller);
		return Logon(call);
	}

	/**
	 * Common path for every logon variant: it executes the prepared call against getController(),
	 * then lets logonResponseHandler turn the HTTP result into a LogonResponse. Any exception,
	 * whether from the network, the body read, XML parsing or the ParserConfigurationException the
	 * handler declares, is printed and reported here.
	 */
	public static LogonResponse Logon(BasicApiCall call) {
		LogonResponse signonresponse;
		try {
			// Reads the URL through getController() rather than the field directly; both give the
			// same value.
			HttpResponse response = APIConnector.execute(getController(), call);
			signonresponse = logonResponseHandler(response);
		} catch (Exception e) {
			e.printStackTrace();
			// Code -1 marks an exception during logon, which keeps it apart from 0, the code
			// logonResponseHandler uses when no HTTP response arrived. Every other task method in
			// this class reports exceptions with 0 instead.
			signonresponse = new LogonResponse(-1, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return signonresponse;
	}

	/**
	 * Builds the four-parameter call used by BasicLogon: Task, Account, Server and Password, each
	 * taken as given with no check for null or empty values.
	 */
	private static BasicApiCall buildLogonBasicAuthCallParams(String username,
			String password, String server) {

		BasicApiCall call = new BasicApiCall();
		// build call parameters
		call.addParam(new Param("Task", "Logon"));
		call.addParam(new Param("Account", username));
		call.addParam(new Param("Server", server));
		call.addParam(new Param("Password", password));

		return call;

	}

	private static BasicApiCall buildLogonEmptyCallParams() {
		BasicApiCall call = new BasicApiCall();
		// build call parameters
		call.addParam(new Param("Task", "Logon"));
		return call;

	}

	/**
	 * Builds the email/password logon call; the two values are not checked here, so empty or null
	 * strings are passed straight into the Params.
	 */
	private static BasicApiCall buildLogonCallParams(String email, String password) {
		BasicApiCall call = new BasicApiCall();
		// build call parameters
		call.addParam(new Param("Task", "Logon"));
		call.addParam(new Param("Email", email));
		call.addParam(new Param("Password", password));
		return call;
	}

	/**
	 * Maps the raw HTTP result to a LogonResponse: a null response gives code 0 with the
	 * connection message, status 200 gives a response built from the parsed XML body, and any
	 * other status gives that code with the status line text. Parsing errors are not caught here
	 * but propagate to Logon(BasicApiCall).
	 */
	private static LogonResponse logonResponseHandler(HttpResponse response) throws ParserConfigurationException {
		LogonResponse signonresponse;
		if (response != null) {
			int responseCode = response.getStatusLine().getStatusCode();
			// Only 200 counts as success. Any other code, including other 2xx codes, falls to the
			// default branch and the body is never read.
			switch (responseCode) {
			case 200:
				// getResponseBody reads the body as a string, and XmlParser turns it into a DOM
				// Document. If either throws, the exception reaches Logon(BasicApiCall), which
				// reports it with code -1.
				Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response));
				signonresponse = new LogonResponse(doc);
				break;
			default:
				// Example: a 401 reply yields code 401 and the Apache status line text, such as
				// "HTTP/1.1 401 Unauthorized".
				signonresponse = new LogonResponse(responseCode,
						response.getStatusLine().toString());
				break;
			}
		} else {
			// A null result from APIConnector.execute is taken to mean no connection was made, so
			// code 0 is used with the connection message.
			signonresponse = new LogonResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_connection));
		}
		return signonresponse;
	}

	/**
	 * Ends the session identified by token on the controller. It follows the same status mapping
	 * as logonResponseHandler, written inline rather than through a shared handler.
	 */
	public static LogoutResponse Logout(String token) {
		LogoutResponse logoutResponse;
		try {
			BasicApiCall call = new BasicApiCall();
			// build call parameters
			call.addParam(new Param("Task", "Logout"));
			call.addParam(new Param("Token", token));
			// Uses the ctrller field directly, so the most recent setController call decides which
			// server receives the logout.
			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					Document doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					logoutResponse = new LogoutResponse(doc);
					break;
				default:
					logoutResponse = new LogoutResponse(responseCode, response
							.getStatusLine().toString());
					break;
				}
			} else {
				logoutResponse = new LogoutResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			// Exceptions give code 0 here, the same code as a missing response, so only the
			// message text tells a connection failure from an exception.
			e.printStackTrace();
			logoutResponse = new LogoutResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return logoutResponse;
	}

	/**
	 * Requests the file servers for the session token from the controller. The result is parsed
	 * into FileserversResponse, the same type GetFileserverInfo returns.
	 */
	public static FileserversResponse GetFileservers(String token) {
		FileserversResponse fileserverResponse;
		try {
			BasicApiCall call = new BasicApiCall();
			// build call parameters
			call.addParam(new Param("Task", "GetFileservers"));
			call.addParam(new Param("Token", token));
			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					Document doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					fileserverResponse = new FileserversResponse(doc);
					break;
				default:
					fileserverResponse = new FileserversResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				fileserverResponse = new FileserversResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			fileserverResponse = new FileserversResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return fileserverResponse;
	}

	/**
	 * Unlike most tasks here, this takes no token argument. The token and the email are read from
	 * the SessionManager singleton at call time, so the request always names the current session's
	 * own email for the given file server and path.
	 */
	public static PermissionResponse GetPermissions(String fileserver,
			String path) {
		PermissionResponse permissionResponse;
		try {
			BasicApiCall call = new BasicApiCall();
			// build call parameters
			call.addParam(new Param("Task", "GetPermissions"));
			// If SessionManager.getInstance() or its getters throw, the catch below turns that
			// into the exception response with code 0.
			call.addParam(new Param("Token", SessionManager.getInstance().getSessionToken()));
			call.addParam(new Param("FileserverName", fileserver));
			call.addParam(new Param("Email", SessionManager.getInstance().getSessionEmail()));
			call.addParam(new Param("Path", path));

			HttpResponse response = APIConnector.execute(ctrller, call);

			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					Document doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					permissionResponse = new PermissionResponse(doc);
					break;
				default:
					permissionResponse = new PermissionResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				permissionResponse = new PermissionResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			permissionResponse = new PermissionResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return permissionResponse;
	}

	/**
	 * Asks the controller for service status with only a Task parameter, so it needs no session
	 * token or account details.
	 */
	public static BasicApiResponse getServiceSatus(){
		BasicApiResponse bResp;
		try {
			BasicApiCall call = new BasicApiCall();
			// build call parameters
			call.addParam(new Param("Task", "GetServiceStatus"));

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					Document doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					bResp = new BasicApiResponse(doc);

					break;
				default:
					bResp = new BasicApiResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				bResp = new BasicApiResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		} 
		return bResp;
	}

	/**
	 * Creates a file server on the controller. The caller's name is sent as FileserverLabel and
	 * the type string is passed through unchanged; the reply is parsed into a plain
	 * BasicApiResponse.
	 */
	public static BasicApiResponse createFileserver(String token, String fileserverName, String type){
		BasicApiResponse bResp;
		try {
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "CreateFileserver"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverLabel", fileserverName));
			call.addParam(new Param("Type", type));

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					Document doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					bResp = new BasicApiResponse(doc);
					break;
				default:
					bResp = new BasicApiResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				bResp = new BasicApiResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return bResp;
	}

	/**
	 * Lists the contents of path on a file server. The request goes to the storage URL the caller
	 * supplies, not to ctrller, so the caller must already know which storage endpoint hosts that
	 * file server.
	 */
	public static ListResponse ls(String token, String fileServerName, String storage, String path) {
		ListResponse listResponse;
		try {
			BasicApiCall call = new BasicApiCall();
			// build call parameters
			call.addParam(new Param("Task", "ls"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileServerName));
			call.addParam(new Param("Path", path));

			// storage is used only as the target URL here and is never added to the call as a
			// parameter.
			HttpResponse response = APIConnector.execute(storage, call);

			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					Document doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					listResponse = new ListResponse(doc);
					break;
				default:
					listResponse = new ListResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				listResponse = new ListResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			listResponse = new ListResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return listResponse;

	}

	/**
	 * Moves or renames OldPath to NewPath on one file server through the storage URL. The storage
	 * argument comes last here, whereas ls takes it before path, so callers must keep the argument
	 * order straight.
	 */
	public static BasicApiResponse mv(String token, String fileserverName, 
			String oldPath, String newPath, String storage) {
		BasicApiResponse bResp;
		try {
			BasicApiCall call = new BasicApiCall();
			// build call parameters
			call.addParam(new Param("Task", "mv"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileserverName));
			call.addParam(new Param("OldPath", oldPath));
			call.addParam(new Param("NewPath", newPath));

			HttpResponse response = APIConnector.execute(storage, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					Document doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					bResp = new BasicApiResponse(doc);
					break;
				default:
					bResp = new BasicApiResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				bResp = new BasicApiResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return bResp;
	}

	/**
	 * Removes path on the file server through the storage URL, using the same status mapping as
	 * the other tasks. Nothing on the client checks the path before it is sent.
	 */
	public static BasicApiResponse rm(String token, String fileserverName, String path, String storage) {
		BasicApiResponse bResp;
		try {
			BasicApiCall call = new BasicApiCall();
			// build call parameters
			call.addParam(new Param("Task", "rm"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileserverName));
			call.addParam(new Param("Path", path));

			HttpResponse response = APIConnector.execute(storage, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					Document doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					bResp = new BasicApiResponse(doc);
					break;
				default:
					bResp = new BasicApiResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				bResp = new BasicApiResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return bResp;
	}

	/**
	 * Creates the folder at path through the storage URL; the argument order (token,
	 * fileserverName, path, storage) matches rm.
	 */
	public static BasicApiResponse mkdir(String token, String fileserverName, String path, String storage) {
		BasicApiResponse bResp;
		try {
			BasicApiCall call = new BasicApiCall();
			// build call parameters
			call.addParam(new Param("Task", "mkdir"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileserverName));
			call.addParam(new Param("Path", path));

			HttpResponse response = APIConnector.execute(storage, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					Document doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					bResp = new BasicApiResponse(doc);
					break;
				default:
					bResp = new BasicApiResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				bResp = new BasicApiResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return bResp;
	}

	/**
	 * Shares one file or folder by email, using task SendFileLink for files and SendFolderLink for
	 * folders as chosen by info.isFolder(). info must not be null: isFolder() is evaluated before
	 * the try block, so a null info escapes as a NullPointerException instead of becoming an error
	 * response. The success and status paths return ListResponse objects, while the exception path
	 * returns a plain BasicApiResponse, so callers must not assume the runtime type.
	 */
	public static BasicApiResponse SendFileFolderLink(String token, String fileservername, FileFolderLink file, FileInfo info) {
		String TASK = "SendFileLink";
		boolean folder = info.isFolder();
		BasicApiResponse bResp;
		Document doc;
		try {
			if (folder) {TASK = "SendFolderLink";}

			BasicApiCall call = new BasicApiCall();
			// build call parameters
			call.addParam(new Param("Task", TASK));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileservername));
			// The server path is the item's parent path joined to its name with a slash; for
			// example, path "/docs" and name "a.pdf" give "/docs/a.pdf".
			call.addParam(new Param("Path", info.getPath() + "/" + info.getName()));
			call.addParam(new Param("Emails", file.getEmail()));
			call.addParam(new Param("Subject", file.getSubject()));
			call.addParam(new Param("Message", file.getMessage()));
			// The expiry is sent as a decimal string, so 7 days becomes "7".
			call.addParam(new Param("ExpiryDays", Integer.toString(file.getDays())));

			// Folder-only settings: Access is ReadWrite when the link allows writing and ReadOnly
			// otherwise, and ShowSubDirs is "true" or "false". File links send neither parameter.
			if (info.isFolder()) {
				String rw = "ReadOnly";
				if (file.isReadWrite()) {rw = "ReadWrite";}
				call.addParam(new Param("Access", rw));
				call.addParam(new Param("ShowSubDirs", Boolean.toString(file.getShowSubfolders())));
			}

			// Notify, ExpiryDownloads and AccessPassword are sent only when the extra options are
			// switched on. Otherwise none of them is added, and whatever file holds for them is
			// ignored.
			if (file.isMoreOptions()) {
				call.addParam(new Param("Notify", Boolean.toString(file.isNotify())));
				call.addParam(new Param("ExpiryDownloads", Integer.toString(file.getDownloads())));
				call.addParam(new Param("AccessPassword", file.getPassword()));
			}

			// Link requests go to the controller URL, not to a storage URL, even though the item
			// belongs to a file server.
			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					// The body is wrapped in a ListResponse, which the declared return type
					// accepts because ListResponse is a subtype of BasicApiResponse.
					bResp = new ListResponse(doc);
					break;
				default:
					bResp = new ListResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				bResp = new ListResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return bResp;
	}


	/*
	 * Account Management 
	 */
	public static BasicApiResponse InviteGuest(String task, String token, String fileservername, InviteUser user) {
		// The task name comes from the caller rather than being fixed, so one method serves
		// whichever invite task is named; every other parameter is derived from user. As in
		// SendFileFolderLink, the success and status paths return ListResponse while the exception
		// path returns a plain BasicApiResponse.
		BasicApiResponse bResp;
		Document doc;
		try {
			Param accessP;
			// Access is ReadOnly when the user is marked read-only and ReadWrite in every other
			// case. A null user throws here, inside the try, and is reported as the exception
			// response.
			if (user.isReadOnly()) {accessP = new Param("Access", "ReadOnly");}
			else {accessP = new Param("Access", "ReadWrite");}

			// build call parameters
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", task));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileservername));
			call.addParam(new Param("Emails", user.getEmail()));
			call.addParam(new Param("Message", user.getMessage()));
			call.addParam(accessP);
			// The four permission flags are sent as "true" or "false" strings produced by
			// Boolean.toString.
			call.addParam(new Param("AllowInvite", Boolean.toString(user.isAllowInvite())));
			call.addParam(new Param("OpenEmail2Folder", Boolean.toString(user.isE2f())));
			call.addParam(new Param("AllowFolderLink", Boolean.toString(user.isFolderlink())));
			call.addParam(new Param("AllowWidget", Boolean.toString(user.isWidget())));

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					bResp = new ListResponse(doc);
					break;
				default:
					bResp = new ListResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				bResp = new ListResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return bResp;
	}

	/**
	 * Checks an account by email alone, without a token, and parses the reply into
	 * CheckAccountStatusResponse.
	 */
	public static CheckAccountStatusResponse CheckAccountStatus(String email) {
		CheckAccountStatusResponse bResp;
		Document doc;
		try {
			// build call parameters
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "CheckAccountStatus"));
			call.addParam(new Param("Email", email));

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					bResp = new CheckAccountStatusResponse(doc);
					break;
				default:
					bResp = new CheckAccountStatusResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				// The connection message here is built with getString(id, formatArgs), passing the
				// app name as a format argument. Every other task in this class calls
				// getString(id) with no argument.
				bResp = new CheckAccountStatusResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection, IxnonixApplication.getContext().getString(R.string.app_name)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new CheckAccountStatusResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return bResp;
	}

	/**
	 * Asks the controller to resend an invitation mail for email; only Task and Email are sent,
	 * with no token.
	 */
	public static BasicApiResponse ResendInviteMail(String email) {
		BasicApiResponse bResp;
		Document doc;
		try {
			// build call parameters
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "ResendInviteMail"));
			call.addParam(new Param("Email", email));

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					bResp = new BasicApiResponse(doc);
					break;
				default:
					bResp = new BasicApiResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				bResp = new BasicApiResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return bResp;
	}

	/**
	 * Same request shape as ResendInviteMail but with the ResendConfirmationEmail task; only the
	 * email identifies the account.
	 */
	public static BasicApiResponse ResendConfirmationEmail(String email) {
		BasicApiResponse bResp;
		Document doc;
		try {
			// build call parameters
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "ResendConfirmationEmail"));
			call.addParam(new Param("Email", email));

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					bResp = new BasicApiResponse(doc);
					break;
				default:
					bResp = new BasicApiResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				bResp = new BasicApiResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return bResp;
	}

	/**
	 * Starts a password reset for email. Like the other email-only tasks, it sends no session
	 * token.
	 */
	public static BasicApiResponse ForgotPassword(String email) {
		BasicApiResponse bResp;
		Document doc;
		try {
			// build call parameters
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "ForgotPassword"));
			call.addParam(new Param("Email", email));

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					bResp = new BasicApiResponse(doc);
					break;
				default:
					bResp = new BasicApiResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				bResp = new BasicApiResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return bResp;
	}

	/*
	 * Dashboard Methods
	 */

	public static GetDashboardResponse GetDashboards(String token) {
		// Fetches the dashboards for the session token and parses the reply into
		// GetDashboardResponse.
		GetDashboardResponse resp;
		Document doc;
		try {
			// build call parameters
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "GetDashboards"));
			call.addParam(new Param("Token", token));

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					resp = new GetDashboardResponse(doc);
					break;
				default:
					resp = new GetDashboardResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				resp = new GetDashboardResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			resp = new GetDashboardResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return resp;
	}

	/**
	 * Reports the location identified by locationID as lost. The ID is passed through as an opaque
	 * string along with the session token.
	 */
	public static BasicApiResponse ReportLost(String token, String locationID) {
		BasicApiResponse bResp;
		Document doc;
		try {
			// build call parameters
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "ReportLost"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("LocationID", locationID));

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					bResp = new BasicApiResponse(doc);
					break;
				default:
					bResp = new BasicApiResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				bResp = new BasicApiResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return bResp;
	}

	/**
	 * Requests dashboard data for one location. The ID is sent under the array-style name
	 * Locations[] with a single value, while the response type is the location-specific
	 * GetDashboardLocationResponse.
	 */
	public static GetDashboardLocationResponse GetDashboardLocations(String token,
			String locationID) {
		GetDashboardLocationResponse resp;
		Document doc;
		try {
			// build call parameters
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "GetDashboardLocations"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("Locations[]", locationID));

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					resp = new GetDashboardLocationResponse(doc);
					break;
				default:
					resp = new GetDashboardLocationResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				resp = new GetDashboardLocationResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			resp = new GetDashboardLocationResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		return resp;
	}

	/**
	 * Registers a new account. Each label and each type becomes its own parameter under the
	 * repeated names FileserverLabels[] and FileserverTypes[], with all labels added first, then
	 * all types. For example, labels ["Home","Work"] and types ["a","b"] add two of each. Empty
	 * lists add none, and a null list throws inside the try and is reported as the exception
	 * response.
	 */
	public static CreateAccountResponse CreateAccount(String email,
			String password, String firstname, String lastname, List<String> labels, List<String> types) {
		CreateAccountResponse resp;
		Document doc;
		try {
			// build call parameters
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "CreateAccount"));
			call.addParam(new Param("Email", email));
			call.addParam(new Param("Password", password));
			call.addParam(new Param("FirstName", firstname));
			call.addParam(new Param("LastName", lastname));
			for (String lbl: labels) {
				call.addParam(new Param("FileserverLabels[]", lbl));
			}
			for (String type: types) {
				call.addParam(new Param("FileserverTypes[]", type));
			}

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					resp = new CreateAccountResponse(doc);
					break;
				default:
					resp = new CreateAccountResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				resp = new CreateAccountResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			resp = new CreateAccountResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return resp;
	}

	/**
	 * Fetches the account for token with ExtendedInfo set to "true"; GetFileserverInfo, by
	 * contrast, sends "false".
	 */
	public static GetAccountInfoResponse GetAccountInfo(String token) {
		GetAccountInfoResponse resp;
		Document doc;
		try {
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "GetAccountInfo"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("ExtendedInfo", "true"));

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					resp = new GetAccountInfoResponse(doc);
					break;
				default:
					resp = new GetAccountInfoResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				resp = new GetAccountInfoResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			resp = new GetAccountInfoResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return resp;
	}

	/**
	 * Updates only the first and last name taken from edit, and reuses GetAccountInfoResponse to
	 * parse the reply.
	 */
	public static GetAccountInfoResponse ChangeAccountInfo(String token, EditAccount edit) {
		GetAccountInfoResponse resp;
		Document doc;
		try {
			BasicApiCall call = new BasicApiCall();
			// build call parameters
			call.addParam(new Param("Task", "ChangeAccountInfo"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FirstName", edit.getFirstName()));
			call.addParam(new Param("LastName", edit.getLastName()));

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					resp = new GetAccountInfoResponse(doc);
					break;
				default:
					resp = new GetAccountInfoResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				resp = new GetAccountInfoResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			resp = new GetAccountInfoResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return resp;
	}

	/**
	 * Changes the password by sending the old and new passwords as separate parameters. The client
	 * does not compare or validate the two before sending.
	 */
	public static BasicApiResponse ChangePassword(String token, String oldpass, String newpass) {
		BasicApiResponse bResp;
		Document doc;
		try {
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "ChangePassword"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("OldPassword", oldpass));
			call.addParam(new Param("NewPassword", newpass));

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					bResp = new BasicApiResponse(doc);
					break;
				default:
					bResp = new BasicApiResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				bResp = new BasicApiResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return bResp;
	}

	/**
	 * Removes the named file server through the controller URL, not through a storage URL.
	 */
	public static BasicApiResponse RemoveFileserver(String token, String fileserverName) {
		BasicApiResponse bResp;
		Document doc;
		try {
			BasicApiCall call = new BasicApiCall();
			// build call parameters
			call.addParam(new Param("Task", "RemoveFileserver"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileserverName));

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {

				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					bResp = new BasicApiResponse(doc);
					break;
				default:
					bResp = new BasicApiResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				bResp = new BasicApiResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return bResp;
	}

	/**
	 * Searches path on a file server through the storage URL, using the same argument order as ls
	 * plus a trailing pattern.
	 */
	public static ListResponse Search(String token, String fileServerName, String storage, String path, String pattern) {
		ListResponse listResponse;
		Document doc;
		try {
			BasicApiCall call = new BasicApiCall();
			// build call parameters
			call.addParam(new Param("Task", "Search"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileServerName));
			call.addParam(new Param("Path", path));
			call.addParam(new Param("Pattern", pattern));

			HttpResponse response = APIConnector.execute(storage, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					listResponse = new ListResponse(doc);
					// The pattern is copied onto the ListResponse only on a 200 reply. Error and
					// exception responses never carry it.
					listResponse.setPattern(pattern);
					break;
				default:
					listResponse = new ListResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				listResponse = new ListResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			listResponse = new ListResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return listResponse;
	}

	/**
	 * Fetches one file server's details without extended info, parsed into the same
	 * FileserversResponse type GetFileservers uses.
	 */
	public static FileserversResponse GetFileserverInfo(String token, String fileServerName) {
		FileserversResponse fileserverInfo;
		Document doc;
		try {
			BasicApiCall call = new BasicApiCall();
			// build call parameters
			call.addParam(new Param("Task", "GetFileserverInfo"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileServerName));
			call.addParam(new Param("ExtendedInfo", "false"));

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					fileserverInfo = new FileserversResponse(doc);
					break;
				default:
					fileserverInfo = new FileserversResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				fileserverInfo = new FileserversResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			fileserverInfo = new FileserversResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return fileserverInfo;
	}

	/**
	 * Sends CancelUser for email on the named file server through the controller, together with
	 * the session token.
	 */
	public static BasicApiResponse CancelUser(String token, String fileserverName, String email) {
		BasicApiResponse bResp;
		Document doc;
		try {
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "CancelUser"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileserverName));
			call.addParam(new Param("Email", email));


			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					bResp = new BasicApiResponse(doc);
					break;
				default:
					bResp = new BasicApiResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				bResp = new BasicApiResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return bResp;
	}

	/**
	 * Sends the ChangeAccessSettings task with only the GlobalOpenEmail2Folder value, passed as
	 * the caller's string, and no per-user entries. ChangeAccessSettings below sends the same task
	 * with one user's settings added.
	 */
	public static BasicApiResponse ChangeFileserverSettings(String token, String fileserverName, String e2f) {
		BasicApiResponse bResp;
		Document doc;
		try {
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "ChangeAccessSettings"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileserverName));
			call.addParam(new Param("GlobalOpenEmail2Folder", e2f));

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					bResp = new BasicApiResponse(doc);
					break;
				default:
					bResp = new BasicApiResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				bResp = new BasicApiResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return bResp;
	}

	/**
	 * Sends the global flag, converted from the boolean, plus one user's settings under
	 * array-style names such as Email[] and Access[], each holding a single value. The string
	 * arguments go out exactly as given, so callers must pass the values the server expects.
	 */
	public static BasicApiResponse ChangeAccessSettings(String token, String fileserverName, boolean e2f, 
			String email, String access, String allowInvite, String openE2F, String folderlink, String widget) {
		BasicApiResponse bResp;
		Document doc;
		try {
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "ChangeAccessSettings"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileserverName));
			call.addParam(new Param("GlobalOpenEmail2Folder", Boolean.toString(e2f)));

			call.addParam(new Param("Email[]", email));
			call.addParam(new Param("Access[]", access));
			call.addParam(new Param("AllowInvite[]", allowInvite));
			call.addParam(new Param("OpenEmail2Folder[]", openE2F));
			call.addParam(new Param("AllowFolderLink[]", folderlink));
			call.addParam(new Param("AllowWidget[]", widget));


			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					bResp = new BasicApiResponse(doc);
					break;
				default:
					bResp = new BasicApiResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				bResp = new BasicApiResponse(0, IxnonixApplication
						.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication
					.getContext().getString(R.string.err_0_exception));
		}
		return bResp;
	}

	/**
	 * Reports the TheftGuardSuccess task with no token or any other parameter besides Task.
	 */
	public static BasicApiResponse TheftGuardSuccess() {
		BasicApiResponse bResp;
		Document doc;
		try {
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "TheftGuardSuccess"));

			HttpResponse response = APIConnector.execute(ctrller, call);
			if (response != null) {
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case 200:
					doc = XmlParser.StringToDocument(ResponseHelper
							.getResponseBody(response));
					bResp = new BasicApiResponse(doc);
					break;
				default:
					bResp = new BasicApiResponse(responseCode,
							response.getStatusLine().toString());
					break;
				}
			} else {
				bResp = new BasicApiResponse(0,
						IxnonixApplication.getContext().getString(R.string.err_0_connection));
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResp = new BasicApiResponse(0,
					IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		return bResp;
	}

	/**
	 * Sets the controller URL: the default one for an empty server name,
	 * otherwise the controller format filled in with the given server.
	 */
	public static void setController(String server) {
		String ctrller_format;
		// server must not be null: equals is called on it, so null throws a NullPointerException
		// and leaves the field unchanged.
		if (server.equals("")) {
			APIController.ctrller = IxnonixApplication
					.getContext().getApplicationContext().getResources()
					.getString(R.string.ctrller_url);

		} else {
			ctrller_format = IxnonixApplication
					.getContext().getApplicationContext().getResources()
					.getString(R.string.ctrller);
			// The format resource is filled by String.format with server as its only argument. For
			// example, a format holding one %s with server "node1" yields that URL with "node1" in
			// place of %s. Every later method that reads ctrller then uses the new value,
			// including Logon through getController.
			APIController.ctrller = String.format(ctrller_format, server);
		}

	}

	/**
	 * Returns the controller URL currently in effect: the resource default until setController
	 * replaces it.
	 */
	public static String getController() {
		return ctrller;
	}
}
