var palio = 1;
