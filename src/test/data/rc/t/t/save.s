# Saving through the script service saveRMS (SaveLoadTest).
func main
  main.saveRMS(1)
