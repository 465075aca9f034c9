import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * <p>Timer task used to ping http server.</p>
 */
class HttpPingTask extends TimerTask {
	private final Core owner;
	
	HttpPingTask(Core owner) {
		this.owner = owner;
    }
    
    public void run() {
    	HttpConnection con = null;
    	
    	String host = Core.config[7];
        String userAgent = Core.config[9];
    	
    	try {
			con = (HttpConnection)Connector.open(Core.prepareUrl(
		    		new StringBuffer().append("http://").append(host).
		    		toString()));
			con.setRequestMethod(HttpConnection.POST);
			con.setRequestProperty("User-Agent", userAgent);
			
            // getResponseCode sends the request and waits for the status line.
            int response_status = con.getResponseCode();
            
            if (response_status != HttpConnection.HTTP_OK) {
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
