/*
 * Timer task that sends a POST over https to the host in Core.config[7], with the User-Agent from
 * Core.config[9]. owner.reachable is set true only on an HTTP 200 answer and false on any other
 * status or an IOException. The connection is closed whenever it was opened.
 */
import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpsConnection;

/**
 * <p>Timer task used to ping https server.</p>
 */
class HttpsPingTask extends TimerTask {
	private final Core owner;
	
	HttpsPingTask(Core owner) {
		this.owner = owner;
    }
    
    public void run() {
    	HttpsConnection con = null;
    	
    	String host = Core.config[7];
        String userAgent = Core.config[9];
    	
    	try {
    		
    		con = (HttpsConnection)Connector.open(Core.prepareUrl(
		    		new StringBuffer().append("https://").append(host).
		    		toString()));
			con.setRequestMethod(HttpsConnection.POST);
			con.setRequestProperty("User-Agent", userAgent);
			
			// Opening and closing the data input stream sends the request and discards the body
			// before the status is read.
			con.openDataInputStream().close();			
            int response_status = con.getResponseCode();
            
            if (response_status != HttpsConnection.HTTP_OK) {
            	owner.reachable = false;
            			
            }else{
            	owner.reachable = true;
            }
            
		} catch (IOException e) {
			owner.reachable = false;
		} finally {   
			try {
				if (con != null)
					con.close();    
		    } catch (IOException e) {
		        e.printStackTrace();			    
		    }
		}
    }

}
