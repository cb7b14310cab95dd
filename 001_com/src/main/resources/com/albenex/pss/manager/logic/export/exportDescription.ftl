incident ${incident.signature}
